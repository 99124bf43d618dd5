/*
 * Drives the auto-configured handler in a web application context against a GreenMail SMTP server
 * on port 3025, with the prod profile and a recipient set. The tests cover which failures mail,
 * the rate limit, the 500 on mail failure, executor dispatch, ordering and registration. Each test
 * adds properties to the shared runner. Without a named executor the mail is sent in the calling
 * thread, so received messages can be counted as soon as fail returns.
 */
package org.aj.web.exception;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.mail.MailSenderAutoConfiguration;
import org.springframework.boot.context.annotation.ImportCandidates;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The rules the handler keeps, with the handler bean as the auto-configuration builds it.
 */
class CustomCatchExceptionTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    /**
     * These base properties let a plain exception pass shouldSendMail; the tests rely on prod
     * being an accepted profile.
     */
    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(CustomAutoConfiguration.class, MailSenderAutoConfiguration.class))
            .withPropertyValues("spring.profiles.active=prod", "spring.mail.host=localhost", "spring.mail.port=3025",
                    "aj.web.exception.receive-mail-addr=ops@localhost");

    /**
     * Hands the exception to the handler the given number of times; returns the last response.
     */
    private MockHttpServletResponse fail(ApplicationContext context, Exception ex, int times) {
        // Each call gets a fresh request and response; with times 0 the result is null.
        MockHttpServletResponse response = null;
        for (int i = 0; i < times; i++) {
            response = new MockHttpServletResponse();
            context.getBean(CustomCatchException.class)
                    .resolveException(new MockHttpServletRequest("GET", "/orders/1"), response, null, ex);
        }
        return response;
    }

    @Test
    void noMailForAnExcludedExceptionOrOutsideTheProfiles() {
        // An excluded exception is still answered with 500 but mails nothing.
        runner.withPropertyValues("aj.web.exception.exclude-exception-list=java.lang.IllegalStateException")
                .run(context -> assertThat(fail(context, new IllegalStateException("x"), 1).getStatus()).isEqualTo(500));
        // With dev active the profile check must fail, so the single assertion below covers both
        // runs.
        runner.withPropertyValues("spring.profiles.active=dev")
                .run(context -> fail(context, new IllegalStateException("x"), 1));
        assertThat(greenMail.getReceivedMessages()).isEmpty();
    }

    @Test
    void noMailPastTheMaxCountInTheWindow() {
        runner.withPropertyValues("aj.web.exception.send-mail-max-count=2")
                .run(context -> {
                    // Three failures against a maximum of 2 in one window: the third is refused by
                    // takeMailSlot.
                    fail(context, new IllegalStateException("x"), 3);
                    assertThat(greenMail.getReceivedMessages()).hasSize(2);
                });
    }

    @Test
    void mailFailureKeepsThe500() {
        // Nothing listens on port 1, so sending fails inside the handler and the status must still
        // be 500.
        runner.withPropertyValues("spring.mail.port=1").run(context ->
                assertThat(fail(context, new IllegalStateException("x"), 1).getStatus()).isEqualTo(500));
    }

    @Test
    void namedExecutorSendsTheMail() {
        runner.withUserConfiguration(MailExecutorConfig.class)
                .withPropertyValues("aj.web.exception.send-mail-use-asy-thread-pool-executor-bean-name=mailExecutor")
                .run(context -> {
                    fail(context, new IllegalStateException("x"), 1);
                    // The executor ran once, and since it runs commands inline, the mail has
                    // already arrived.
                    assertThat(context.getBean(MailExecutorConfig.class).executed).hasValue(1);
                    assertThat(greenMail.getReceivedMessages()).hasSize(1);
                });
    }

    @Test
    void orderIsTheLowestUnlessConfigured() {
        runner.run(context ->
                assertThat(context.getBean(CustomCatchException.class).getOrder()).isEqualTo(Ordered.LOWEST_PRECEDENCE));
        runner.withPropertyValues("aj.web.exception.order=5").run(context ->
                assertThat(context.getBean(CustomCatchException.class).getOrder()).isEqualTo(5));
    }

    @Test
    void registeredForWebApplicationsOnly() {
        // ImportCandidates reads the auto-configuration imports files on the classpath, so this
        // checks the registration itself.
        assertThat(ImportCandidates.load(AutoConfiguration.class, getClass().getClassLoader()))
                .contains(CustomAutoConfiguration.class.getName());
        // A plain, non-web context must not create the handler.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(CustomAutoConfiguration.class))
                .run(context -> assertThat(context).doesNotHaveBean(CustomCatchException.class));
    }

    @Configuration
    static class MailExecutorConfig {

        final AtomicInteger executed = new AtomicInteger();

        @Bean
        Executor mailExecutor() {
            // Counts each command and runs it in the calling thread, so the test sees the mail
            // synchronously.
            return command -> {
                executed.incrementAndGet();
                command.run();
            };
        }
    }
}
