package io.jaldavex.agent.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Field order sets the all-args constructor's parameter order; the no-args form allows JSON
 * binding.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StatusUpdate {

    private String type;

    private String agentId;

    private String status;

    private String details;
}
