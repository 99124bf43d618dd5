/*
 * Answers any exception that reaches it with a plain-text HTTP 500 carrying the configured
 * message, and may mail a report of the request and stack trace. resolveException logs first.
 * shouldSendMail then checks the sender, profiles, recipient and exclusion list before
 * takeMailSlot spends a slot in a synchronized, shared rate window. buildMailText gathers request
 * attributes and headers, and sendMail sends in the calling thread or on a named executor. Mail
 * errors are caught before the response is written, so they cannot block the 500. The mail sender,
 * context and listener come through setters after construction.
 */
package org.aj.web.exception;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.concurrent.Executor;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * Answers every exception that Spring MVC's own resolvers leave with HTTP 500 and the configured
 * message, and mails the error within the limits set by {@link CustomProperties}.
 */
public class CustomCatchException implements HandlerExceptionResolver, Ordered {

    private static final Log log = LogFactory.getLog(CustomCatchException.class);

    private final Environment environment;
    private final CustomProperties customProperties;
    private JavaMailSender javaMailSender;
    private ApplicationContext applicationContext;
    private WebContainerInitListener webContainerInitListener;
    /**
     * At lowest precedence by default, Spring's own resolvers see the exception first.
     */
    private int order = Ordered.LOWEST_PRECEDENCE;

    /**
     * Start of the current mail window in epoch milliseconds, and the mails sent in it.
     */
    private long mailWindowStart;
    private int mailCountInWindow;

    public CustomCatchException(Environment environment, CustomProperties customProperties) {
        this.environment = environment;
        this.customProperties = customProperties;
    }

    @Override
    public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response,
                                         Object handler, Exception ex) {
        // Logged first, so the error is recorded even if mailing or writing the response fails.
        log.error("接口异常: " + request.getRequestURI(), ex);
        // Mailing has its own catch, so a failure building or sending the mail, or finding the
        // executor bean, still lets the 500 below be written.
        try {
            if (shouldSendMail(ex)) {
                sendMail(buildMailText(request, ex));
            }
        } catch (Exception e) {
            log.error("发送异常邮件失败", e);
        }
        try {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().write(customProperties.getCustom500Msg());
        } catch (IOException e) {
            log.error("写入500响应失败", e);
        }
        // An empty ModelAndView tells Spring MVC the exception is handled and nothing is rendered,
        // whereas null would pass it to the next resolver.
        return new ModelAndView();
    }

    private boolean shouldSendMail(Exception ex) {
        // takeMailSlot is last in the short-circuit, so excluded or unmailed cases never use a
        // slot. Exclusion matches exact class names, so subclasses are still mailed.
        return javaMailSender != null
                && environment.acceptsProfiles(Profiles.of(customProperties.getProfiles()))
                && customProperties.getReceiveMailAddr() != null
                && !customProperties.getExcludeExceptionList().contains(ex.getClass().getName())
                && takeMailSlot();
    }

    /**
     * Counts a mail in the current window, starting a new window when the last one has run out;
     * false when the window already holds the maximum.
     */
    private synchronized boolean takeMailSlot() {
        long now = System.currentTimeMillis();
        // Windows are fixed. With a 60 s interval and max 2, calls at 0 s and 10 s take slots, one
        // at 30 s is refused, and one at 61 s opens a new window. With mailWindowStart at zero,
        // the first call opens one.
        if (now - mailWindowStart >= customProperties.getSendMailInterval().toMillis()) {
            mailWindowStart = now;
            mailCountInWindow = 0;
        }
        if (mailCountInWindow >= customProperties.getSendMailMaxCount()) {
            return false;
        }
        mailCountInWindow++;
        return true;
    }

    private String buildMailText(HttpServletRequest request, Exception ex) {
        Object params = request.getAttribute(customProperties.getReqParamsKey());
        Object startTime = request.getAttribute(customProperties.getRequestStartTimeKey());
        String token = request.getHeader(customProperties.getTokeKey());
        StringBuilder sb = new StringBuilder();
        sb.append("服务器: ").append(webContainerInitListener.getHostAndPort()).append('\n');
        sb.append("节点: ").append(environment.getProperty(customProperties.getCloudNodeId())).append('\n');
        sb.append("请求: ").append(request.getMethod()).append(' ').append(request.getRequestURL()).append('\n');
        // Uses the parameters attribute if set, else the raw query string, such as page=2 for
        // /orders/7?page=2.
        sb.append("请求参数: ").append(params != null ? params : request.getQueryString()).append('\n');
        if (startTime != null) {
            // The attribute must be a Long in epoch milliseconds; a start of 1000 and a now of
            // 1250 give 250ms.
            sb.append("耗时: ").append(System.currentTimeMillis() - (Long) startTime).append("ms\n");
        }
        if (token != null) {
            token = URLDecoder.decode(token, Charset.forName(customProperties.getDecodeReqHeadCharset()));
        }
        // An absent header is appended as the text null.
        sb.append("token: ").append(token).append('\n');
        sb.append("异常:\n").append(ExceptionUtils.getStackTrace(ex));
        return sb.toString();
    }

    /**
     * Sends on the configured executor bean when one is named, else in the calling thread.
     */
    private void sendMail(String text) {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom(customProperties.getSendMailAddr());
        message.setTo(customProperties.getReceiveMailAddr());
        message.setSubject(customProperties.getMailTitle());
        message.setText(text);
        // Errors are caught inside the task, because on an executor thread they would never reach
        // resolveException's catch.
        Runnable send = () -> {
            try {
                javaMailSender.send(message);
            } catch (Exception e) {
                log.error("发送异常邮件失败", e);
            }
        };
        String executorBeanName = customProperties.getSendMailUseAsyThreadPoolExecutorBeanName();
        if (StringUtils.isBlank(executorBeanName)) {
            send.run();
        } else {
            // Looked up by name on every mail; an unknown name throws into resolveException's
            // catch.
            applicationContext.getBean(executorBeanName, Executor.class).execute(send);
        }
    }

    @Override
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Left null, mail is off, because shouldSendMail checks this first.
     */
    public void setJavaMailSender(JavaMailSender javaMailSender) {
        this.javaMailSender = javaMailSender;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void setWebContainerInitListener(WebContainerInitListener webContainerInitListener) {
        this.webContainerInitListener = webContainerInitListener;
    }
}
