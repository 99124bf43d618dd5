package org.aj.web.exception;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example host application: one endpoint that fails, so the starter, found through its
 * registration, answers and mails the error. Started with mvn spring-boot:test-run.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/orders/{id}")
    public String order(@PathVariable String id) {
        // Always throws, so every request reaches the handler. The id in the message lets the test
        // find this request in the mail.
        throw new IllegalStateException("订单处理失败: " + id);
    }
}
