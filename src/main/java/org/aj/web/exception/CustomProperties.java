/*
 * Holds the settings bound from the aj.web.exception prefix: the 500 message, the profiles and
 * addresses that control error mails, mail throttling, request attribute and header keys, the bean
 * order, a thread pool bean name and an exclusion list. Fields without a default stay null until
 * configured. Setters come in two forms: some return this for chaining and some return void, and
 * each takes a single argument.
 */
package org.aj.web.exception;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 配置bean
 */
@ConfigurationProperties(prefix = "aj.web.exception")
public class CustomProperties {

    /**
     * 500错误的提示信息
     */
    private String custom500Msg = "系统繁忙";

    /**
     * 接收邮件的spring profile属性,数组字符串
     */
    private String[] profiles = {"prod"};

    /**
     * 接收邮件的地址
     */
    private String[] receiveMailAddr;
    /**
     * 发送邮件的地址
     */
    private String sendMailAddr;
    /**
     * 邮件的标题
     */
    private String mailTitle = "接口异常";

    /**
     * 配置spring bean的  order
     */
    private Integer order;

    /**
     * 放到request的参数key
     */
    private String reqParamsKey = "REQUEST_PARAMS";
    /**
     * 请求头解码格式
     */
    private String decodeReqHeadCharset = "UTF-8";

    /**
     * 请求头 token的key
     */
    private String tokeKey = "authorization";
    /**
     * 配置cloud node id的key
     */
    private String cloudNodeId = "eureka.instance.instance-id";
    /**
     * 发送邮件的最大次数
     */
    private Integer sendMailMaxCount = 5;

    /**
     * 发送邮件的间隔
     */
    private Duration sendMailInterval = Duration.ofHours(2);

    /**
     * 发送邮件用到的多线程池bean名称
     */
    private String sendMailUseAsyThreadPoolExecutorBeanName;
    /**
     * 请求开始时间的key
     */
    private String requestStartTimeKey ="REQUEST_START_TIME";

    /**
     * 不参与错误邮件的排除列表
     */
    private List<String> excludeExceptionList = new ArrayList<>();

    /**
     * Null unless configured, since the field has no default.
     */
    public String getSendMailUseAsyThreadPoolExecutorBeanName() {
        return sendMailUseAsyThreadPoolExecutorBeanName;
    }

    public void setSendMailUseAsyThreadPoolExecutorBeanName(String sendMailUseAsyThreadPoolExecutorBeanName) {
        this.sendMailUseAsyThreadPoolExecutorBeanName = sendMailUseAsyThreadPoolExecutorBeanName;
    }

    public String getTokeKey() {
        return tokeKey;
    }

    /**
     * Returns this so calls can be chained, e.g. setTokeKey(k).setOrder(1).
     */
    public CustomProperties setTokeKey(String tokeKey) {
        this.tokeKey = tokeKey;
        return this;
    }

    public String getDecodeReqHeadCharset() {
        return decodeReqHeadCharset;
    }

    public CustomProperties setDecodeReqHeadCharset(String decodeReqHeadCharset) {
        this.decodeReqHeadCharset = decodeReqHeadCharset;
        return this;
    }

    /**
     * Null by default; the auto-configuration applies the order only when this is non-null.
     */
    public Integer getOrder() {
        return order;
    }

    public CustomProperties setOrder(Integer order) {
        this.order = order;
        return this;
    }

    public String getReqParamsKey() {
        return reqParamsKey;
    }

    public CustomProperties setReqParamsKey(String reqParamsKey) {
        this.reqParamsKey = reqParamsKey;
        return this;
    }

    public String getMailTitle() {
        return mailTitle;
    }

    public CustomProperties setMailTitle(String mailTitle) {
        this.mailTitle = mailTitle;
        return this;
    }

    public String getSendMailAddr() {
        return sendMailAddr;
    }

    public CustomProperties setSendMailAddr(String sendMailAddr) {
        this.sendMailAddr = sendMailAddr;
        return this;
    }

    /**
     * Has no default, so this returns null until recipients are configured; the array itself is
     * returned, not a copy.
     */
    public String[] getReceiveMailAddr() {
        return receiveMailAddr;
    }

    public CustomProperties setReceiveMailAddr(String[] receiveMailAddr) {
        this.receiveMailAddr = receiveMailAddr;
        return this;
    }

    public String getCustom500Msg() {
        return custom500Msg;
    }

    public CustomProperties setCustom500Msg(String custom500Msg) {
        this.custom500Msg = custom500Msg;
        return this;
    }

    /**
     * Defaults to a one-element array holding "prod". The field itself is returned, so writing
     * into the array changes the setting.
     */
    public String[] getProfiles() {
        return profiles;
    }

    public CustomProperties setProfiles(String[] profiles) {
        this.profiles = profiles;
        return this;
    }

    /**
     * Holds the name of an environment property whose value is the node id, not the id itself; the
     * default name is eureka.instance.instance-id.
     */
    public String getCloudNodeId() {
        return cloudNodeId;
    }

    public void setCloudNodeId(String cloudNodeId) {
        this.cloudNodeId = cloudNodeId;
    }

    /**
     * Boxed, with a default of 5; a setter call with null leaves no count at all.
     */
    public Integer getSendMailMaxCount() {
        return sendMailMaxCount;
    }

    public void setSendMailMaxCount(Integer sendMailMaxCount) {
        this.sendMailMaxCount = sendMailMaxCount;
    }

    /**
     * Defaults to two hours; Spring Boot converts text such as 30m or PT30M into this Duration
     * when binding.
     */
    public Duration getSendMailInterval() {
        return sendMailInterval;
    }

    public void setSendMailInterval(Duration sendMailInterval) {
        this.sendMailInterval = sendMailInterval;
    }

    public String getRequestStartTimeKey() {
        return requestStartTimeKey;
    }

    public void setRequestStartTimeKey(String requestStartTimeKey) {
        this.requestStartTimeKey = requestStartTimeKey;
    }

    /**
     * Starts as an empty mutable list, so it is non-null unless null is set; the list is returned
     * directly, and adding to it changes the setting.
     */
    public List<String> getExcludeExceptionList() {
        return excludeExceptionList;
    }

    public void setExcludeExceptionList(List<String> excludeExceptionList) {
        this.excludeExceptionList = excludeExceptionList;
    }
}
