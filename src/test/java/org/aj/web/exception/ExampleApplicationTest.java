/*
 * Starts the example application on a random port with the prod profile, a GreenMail server on
 * port 3025 and both mail addresses set. It then requests the failing endpoint and checks the 500
 * body and the mailed report.
 */
package org.aj.web.exception;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.ResponseEntity;

/**
 * The whole job: the example application with the starter from its registration, and GreenMail as mail server.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.profiles.active=prod", "spring.mail.host=localhost", "spring.mail.port=3025",
        "aj.web.exception.receive-mail-addr=ops@localhost", "aj.web.exception.send-mail-addr=aj@localhost"})
class ExampleApplicationTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    @Autowired
    private TestRestTemplate restTemplate;

    @LocalServerPort
    private int port;

    @Test
    void failingRequestAnswers500AndMailsTheError() throws Exception {
        // The relative URL goes to the random port. Its query page=2 is what the assertion below
        // expects on the parameter line.
        ResponseEntity<String> answer = restTemplate.getForEntity("/orders/7?page=2", String.class);

        assertThat(answer.getStatusCode().value()).isEqualTo(500);
        assertThat(answer.getBody()).isEqualTo("系统繁忙");
        // Waits up to five seconds for one message, so the check holds even if the mail leaves off
        // the request thread.
        assertThat(greenMail.waitForIncomingEmail(5000, 1)).isTrue();
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertThat(mails).hasSize(1);
        // The first check matches the port in the server line; the rest match the request line,
        // the parameters and the stack trace text.
        assertThat((String) mails[0].getContent()).contains(":" + port, "GET http://localhost:" + port + "/orders/7",
                "请求参数: page=2", "IllegalStateException: 订单处理失败: 7");
    }
}
