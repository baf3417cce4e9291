package io.jaldavex.agent.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.jaldavex.agent.dto.StatusUpdate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * Holds at most one session to the master. Every send takes sessionLock, so only one thread sends
 * on that session at a time.
 */
@Component
public class AgentWebSocketHandler extends TextWebSocketHandler {

    private static final Logger logger = LoggerFactory.getLogger(AgentWebSocketHandler.class);

    private volatile WebSocketSession session;
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * This lock must be reentrant: afterConnectionEstablished and sendScheduledStatusUpdate hold
     * it while calling sendStatusUpdate, which locks it again. A non-reentrant lock would deadlock
     * there.
     */
    private final Lock sessionLock = new ReentrantLock();

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        sessionLock.lock();
        try {
            // A new connection replaces any earlier session. Later sends go only to this one.
            this.session = session;
            logger.info("WebSocket connection established with session ID: {}", session.getId());
            sendStatusUpdate("Connected to master", "agent2", "Connected", "Agent is now connected");
        } finally {
            sessionLock.unlock();
        }
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
        sessionLock.lock();
        try {
            logger.info("WebSocket connection closed with session ID: {}, Status: {}", session.getId(), status);
            this.session = null;
        } finally {
            sessionLock.unlock();
        }
    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
        logger.info("Received message from master: {}", message.getPayload());
    }

    /**
     * Runs even when no connection is open. In that case it only logs a warning and nothing is
     * queued for later.
     */
    @Scheduled(fixedRate = 6000) // Schedule to run every 6 seconds
    public void sendScheduledStatusUpdate() {
        sessionLock.lock();
        try {
            if (session != null && session.isOpen()) {
                logger.info("Scheduled task to send status update");
                sendStatusUpdate("status", "agent2", "Running", "Processing task");
            } else {
                logger.warn("Cannot send status update, session is not open or is null");
            }
        } finally {
            sessionLock.unlock();
        }
    }

    /**
     * If no session is open, the update is dropped with a warning. Serialization or send failures
     * are logged, not thrown, so callers never learn whether the update arrived.
     */
    public void sendStatusUpdate(String type, String agentId, String status, String details) {
        sessionLock.lock();
        try {
            if (session != null && session.isOpen()) {
                StatusUpdate statusUpdate = new StatusUpdate();
                statusUpdate.setType(type);
                statusUpdate.setAgentId(agentId);
                statusUpdate.setStatus(status);
                statusUpdate.setDetails(details);

                try {
                    String message = objectMapper.writeValueAsString(statusUpdate);
                    session.sendMessage(new TextMessage(message));
                    logger.info("Sent status update: {}", message);
                } catch (IOException e) {
                    logger.error("Failed to send status update", e);
                }
            } else {
                logger.warn("Cannot send status update, session is not open or is null");
            }
        } finally {
            sessionLock.unlock();
        }
    }

    /**
     * Wraps one output line as a StatusUpdate with type "log", using the same drop-on-no-session
     * and log-on-failure rules as sendStatusUpdate.
     */
    public void sendLog(String log) {
        sessionLock.lock();
        try {
            if (session != null && session.isOpen()) {
                StatusUpdate logMessage = new StatusUpdate();
                logMessage.setType("log");
                logMessage.setAgentId("agent2");
                logMessage.setStatus("Log");
                logMessage.setDetails(log);

                try {
                    String message = objectMapper.writeValueAsString(logMessage);
                    session.sendMessage(new TextMessage(message));
                    logger.info("Sent log message: {}", message);
                } catch (IOException e) {
                    logger.error("Failed to send log message", e);
                }
            } else {
                logger.warn("Cannot send log message, session is not open or is null");
            }
        } finally {
            sessionLock.unlock();
        }
    }

    /**
     * Blocks the calling thread until the process exits. Output lines are forwarded to the master
     * as log messages, and the exit code or failure is sent as a status update.
     */
    public void runCommand(String... command) {
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        // Stderr is merged into stdout, so the single StreamReader drains both. Otherwise a filled
        // stderr pipe could stall the process and waitFor would never return.
        processBuilder.redirectErrorStream(true);

        try {
            // Joined only for display. The arguments go to ProcessBuilder separately and are not
            // parsed by a shell.
            String commandStr = String.join(" ", command);
            sendStatusUpdate("status", "agent2", "Executing", "Executing command: " + commandStr);
            logger.info("Executing command: {}", commandStr);
            Process process = processBuilder.start();

            // Output is read on its own thread so that waitFor below can run while the pipe is
            // being drained.
            new Thread(new StreamReader(process.getInputStream())).start();

            int exitCode = process.waitFor();
            sendStatusUpdate("status", "agent2", "Finished", "Command exited with code: " + exitCode);
            logger.info("Command finished with exit code: {}", exitCode);
        } catch (IOException | InterruptedException e) {
            sendStatusUpdate("status", "agent2", "Error", "Command execution failed: " + e.getMessage());
            logger.error("Command execution failed", e);
        }
    }

    /**
     * Non-static, so it can call the enclosing handler's sendLog. It stops when the process closes
     * its output stream.
     */
    private class StreamReader implements Runnable {
        private final InputStream inputStream;

        public StreamReader(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sendLog(line);
                    logger.info("Log: {}", line);
                }
            } catch (IOException e) {
                sendStatusUpdate("status", "agent2", "Error", "Log reading failed: " + e.getMessage());
                logger.error("Log reading failed", e);
            }
        }
    }
}
