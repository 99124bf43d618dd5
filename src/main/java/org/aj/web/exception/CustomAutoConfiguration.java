/*
 * Builds, only in a web application, an exception-handling bean from the bound aj.web.exception
 * settings, the Spring environment, an optional mail sender and the application context, plus a
 * listener that records the started web server's port. Spring injects the constructor arguments;
 * customCatchException passes them in through setters and also hands over the listener bean.
 */
package org.aj.web.exception;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.lang.Nullable;
import org.springframework.mail.javamail.JavaMailSender;

@Configuration
@ConditionalOnWebApplication
@EnableConfigurationProperties(CustomProperties.class)
public class CustomAutoConfiguration {

    private final CustomProperties customProperties;
    private final Environment environment;
    private final JavaMailSender javaMailSender;
    private final ApplicationContext applicationContext;

    public CustomAutoConfiguration(CustomProperties customProperties,
                                   Environment environment,
                                   @Nullable JavaMailSender javaMailSender,
                                   @Nullable  ApplicationContext applicationContext) {
        this.customProperties = customProperties;
        this.environment = environment;
        this.javaMailSender = javaMailSender;
        this.applicationContext = applicationContext;
    }

    @Bean
    public CustomCatchException customCatchException() {
        CustomCatchException customCatchException = new CustomCatchException(environment,customProperties);
        customCatchException.setJavaMailSender(javaMailSender);
        customCatchException.setApplicationContext(applicationContext);
        // The order is applied only when it is configured; otherwise the bean keeps its own
        // default order.
        if(null !=customProperties.getOrder()){
            customCatchException.setOrder( customProperties.getOrder());
        }
        // In a @Configuration class this call returns the container's singleton listener, the same
        // instance that receives server events, so the port it reports is the real one.
        customCatchException.setWebContainerInitListener(webContainerInitListener());
        return customCatchException;
    }

    @Bean
    public WebContainerInitListener webContainerInitListener() {
        return new WebContainerInitListener();
    }
}
