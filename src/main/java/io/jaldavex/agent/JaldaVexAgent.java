/*
 * Boots the Spring application for the agent; the class annotations also turn on discovery client
 * registration and scheduled task processing for its components.
 */
package io.jaldavex.agent;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableDiscoveryClient
@EnableScheduling
public class JaldaVexAgent {

	public static void main(String[] args) {
		SpringApplication.run(JaldaVexAgent.class, args);
	}

}
