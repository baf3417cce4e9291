package io.jaldavex.agent.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class JaldavexAgentHealthController {

    private static final Logger log = LoggerFactory.getLogger(JaldavexAgentHealthController.class);

    @GetMapping("/welcome")
    public String welcomeMessage(){
        log.info("Welcome message");
        return "welcome";
    }
}
