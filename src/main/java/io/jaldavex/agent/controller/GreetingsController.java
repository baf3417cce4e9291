package io.jaldavex.agent.controller;

import io.jaldavex.agent.config.AgentWebSocketHandler;
import io.jaldavex.agent.customAnnotations.GreetingOperation;
import io.jaldavex.agent.dto.AppConfigDto;
import io.jaldavex.agent.repository.AppconfigRepo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class GreetingsController {

    private static final Logger log = LoggerFactory.getLogger(GreetingsController.class);

    @Autowired
    private AppconfigRepo appconfigRepo;

    @Autowired
    private AgentWebSocketHandler agentWebSocketHandler;

    @GetMapping("/welcome")
    @GreetingOperation
    public String welcomeMessage() {
        log.info("Welcome message");
        return "welcome";
    }

    /**
     * Saves the body as given. The database assigns configId, and a body with an existing configId
     * goes through save as that row.
     */
    @PostMapping("/addconfig")
    public void  addconfig(@RequestBody AppConfigDto appConfigDto ) {
        appconfigRepo.save(appConfigDto);
    }

    @GetMapping("/ping")
    public String executePing() {
        // runCommand waits for ping to exit, so this reply comes only after the command has
        // finished. The ping output reaches the master over the WebSocket, not this response.
        agentWebSocketHandler.runCommand("ping", "-c", "5", "google.com");
        return "Ping command started";
    }

}
