package io.jaldavex.agent;

import static org.assertj.core.api.Assertions.assertThat;

import io.jaldavex.agent.dto.AppConfigDto;
import io.jaldavex.agent.repository.AppconfigRepo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * Random port plus its own in-memory H2 database, separate from the other test class's.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:h2:mem:agent")
class AgentJobsTest {

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private AppconfigRepo appconfigRepo;

    @Test
    void welcomeAnswersWelcome() {
        assertThat(rest.getForObject("/api/welcome", String.class)).isEqualTo("welcome");
    }

    @Test
    void addconfigStoresTheConfig() {
        // The assertion below looks only for the organization "acme".
        AppConfigDto config = new AppConfigDto(0, "acme", "locks", "state", "us-east-1", null);
        rest.postForEntity("/api/addconfig", config, Void.class);
        assertThat(appconfigRepo.findAll()).extracting(AppConfigDto::getOrganization).contains("acme");
    }

    @Test
    void masterIsToldItIsConnected() throws Exception {
        // The first message on a new session is the connected notice.
        assertThat(connectMaster().poll(10, TimeUnit.SECONDS)).contains("\"type\":\"Connected to master\"");
    }

    @Test
    void pingLinesReachTheMaster() throws Exception {
        BlockingQueue<String> messages = connectMaster();
        assertThat(messages.poll(10, TimeUnit.SECONDS)).contains("Connected to master");
        assertThat(rest.getForObject("/api/ping", String.class)).isEqualTo("Ping command started");
        String all = "";
        // Collect until both a Finished status and a log line have arrived. Any Error status, or
        // 30 seconds without a message, fails the test.
        while (!(all.contains("\"status\":\"Finished\"") && all.contains("\"type\":\"log\""))) {
            String message = messages.poll(30, TimeUnit.SECONDS);
            assertThat(message).as("messages so far: " + all).isNotNull().doesNotContain("\"status\":\"Error\"");
            all += message;
        }
        // Needs ping on the host. The exit code itself is not checked, only that it was reported.
        assertThat(all).contains("Executing command: ping -c 5 google.com", "Command exited with code");
    }

    /**
     * Opens a client session to /ws and queues every text payload for polling.
     */
    private BlockingQueue<String> connectMaster() throws Exception {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        WebSocketSession session = new StandardWebSocketClient().execute(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                messages.add(message.getPayload());
            }
        }, "ws://localhost:" + port + "/ws").get(10, TimeUnit.SECONDS);
        assertThat(session.isOpen()).isTrue();
        return messages;
    }
}
