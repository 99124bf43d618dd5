/*
 * Records the embedded web server's port when Spring publishes the server-initialized event, and
 * builds a host, address and port label for the local machine. serverPort is 0 until that event
 * arrives, so a label built earlier ends in 0.
 */
package org.aj.web.exception;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;

public class WebContainerInitListener implements ApplicationListener<WebServerInitializedEvent> {

    private static final Log log = LogFactory.getLog(WebContainerInitListener.class);

    private int serverPort;

    @Override
    public void onApplicationEvent(WebServerInitializedEvent webServerInitializedEvent) {
        // Each event overwrites the field, so when more than one server starts, the port from the
        // last event is kept.
        serverPort = webServerInitializedEvent.getWebServer().getPort();
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getHostAndPort() {
        try {
            InetAddress address = InetAddress.getLocalHost();
            String hostAddress = address.getHostAddress();
            String hostName = address.getHostName();
            // When both parts are blank, a fixed message is returned and the port is left out.
            if (StringUtils.isBlank(hostName) && StringUtils.isBlank(hostAddress)) {
                return "未从当前网卡中获取到主机跟ip地址信息";
            }

            // With host name h, address a and port 8080 the result is h:a:8080; a blank host name
            // gives a:8080.
            StringBuilder sb = new StringBuilder();
            if (StringUtils.isNotBlank(hostName)) {
                sb.append(hostName);
                sb.append(":");
            }

            if (StringUtils.isNotBlank(hostAddress)) {
                sb.append(hostAddress);
                sb.append(":");
            }
            sb.append(serverPort);
            return sb.toString();
        } catch (UnknownHostException e) {
            log.error("获取网卡信息失败", e);
            return "未获取到主机信息";
        }
    }
}
