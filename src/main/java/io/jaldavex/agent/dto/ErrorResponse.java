package io.jaldavex.agent.dto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The all-args constructor takes status, timestamp, message and details in field order.
 */
@Data
@AllArgsConstructor
public class ErrorResponse {

    private int status;

    private Date timestamp;

    private String message;

    private String details;
}
