/*
 * Exposes POST /infrastructure/create, which takes a JSON InfrastructureDto from the request body
 * and passes it to InfrastructureService to be provisioned.
 */
package io.jaldavex.agent.controller;

import io.jaldavex.agent.dto.ErrorResponse;
import io.jaldavex.agent.dto.InfrastructureDto;
import io.jaldavex.agent.service.InfrastructureService;

import jakarta.validation.Valid;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/infrastructure")
public class InfrastructureController {

    @Autowired
    private InfrastructureService infrastructureService;


    @PostMapping("/create")
    public ResponseEntity<String> createInfrastructure(
            @Valid @RequestBody InfrastructureDto infrastructureDto) {
        if (infrastructureDto == null) {
            ErrorResponse errorMessage = new ErrorResponse(400, new Date(), "InfrastructureDto cannot be null", "Provide a valid InfrastructureDto");
            // The body is the ErrorResponse's string form, because this method's response type is
            // String.
            return ResponseEntity.badRequest().body(errorMessage.toString());

        }
        return infrastructureService.createInfrastructure(infrastructureDto);
    }


}
