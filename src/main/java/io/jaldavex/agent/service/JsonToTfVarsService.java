/*
 * Turns the "variable" section of a parsed variables JSON into Terraform variable values written
 * under the given directory. Write failures are reported as JaldaVexException.
 */
package io.jaldavex.agent.service;

import com.fasterxml.jackson.databind.JsonNode;

import io.jaldavex.agent.exception.JaldaVexException;
import io.jaldavex.agent.utils.JsonToTfVars;

import java.io.IOException;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class JsonToTfVarsService {


    public void convertJsonToTfVarsJsonFile(JsonNode jsonNode, String outputFilePath) {
        try {
            // path() returns a missing node instead of null when the key is absent, so a JSON
            // without "variable" does not throw here.
            JsonNode variableNode = jsonNode.path("variable");
            Map<String, Object> variables = JsonToTfVars.parseVariables(variableNode);
            JsonToTfVars.writeTfvarsFile(outputFilePath, variables);
        } catch (IOException e) {
            e.printStackTrace();
            throw new JaldaVexException("Writing terraform.tfvars failed: " + e.getMessage());
        }
    }
}
