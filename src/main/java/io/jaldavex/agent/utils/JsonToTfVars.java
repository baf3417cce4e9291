/*
 * Turns JSON in which each variable name maps to an array of objects into a terraform.tfvars file.
 * parseVariables collects each variable's default value in field order. writeTfvarsFile writes one
 * key = value line per entry, and formatValue and formatMap recursively render JSON strings,
 * arrays, objects and scalars as literals.
 */
package io.jaldavex.agent.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsonToTfVars {
  public static Map<String, Object> parseVariables(JsonNode variableNode) {
    // LinkedHashMap keeps the JSON field order, so the tfvars lines follow it.
    Map<String, Object> variables = new LinkedHashMap<>();
    variableNode.fields().forEachRemaining(entry -> {
      String key = entry.getKey();
      JsonNode varArray = entry.getValue();
      // Only the first array element is read; a variable with no default, or whose value is not a
      // non-empty array, is left out.
      if (varArray.isArray() && varArray.size() > 0) {
        JsonNode varObject = varArray.get(0);
        if (varObject.has("default")) {
          variables.put(key, varObject.get("default"));
        }
      }
    });
    return variables;
  }

  public static void writeTfvarsFile(String outputFilePath, Map<String, Object> variables) throws IOException {
    // Convert the input path to a Path object
    Path outputDirectory = Paths.get(outputFilePath);

    // Check if the directory exists, if not, create it
    if (Files.notExists(outputDirectory)) {
      // outputFilePath names a directory, not a file, and createDirectories also makes any missing
      // parents.
      Files.createDirectories(outputDirectory);
    }

    // Define the full path to the terraform.tfvars file
    Path outputPath = outputDirectory.resolve("terraform.tfvars");

    // Create the file if it does not exist
    if (Files.notExists(outputPath)) {
      Files.createFile(outputPath);
    }

    // newBufferedWriter truncates an existing file, so earlier contents are replaced rather than
    // appended to.
    try (BufferedWriter writer = Files.newBufferedWriter(outputPath)) {
      for (Map.Entry<String, Object> entry : variables.entrySet()) {
        writer.write(entry.getKey() + " = " + formatValue(entry.getValue()));
        writer.newLine();
      }
    }
  }

  private static String formatValue(Object value) {
    if (value instanceof JsonNode node) {
      if (node.isTextual()) {
        // Backslashes are escaped first so the ones added for quotes are not doubled; for example,
        // C:\x becomes "C:\\x".
        return "\"" + node.asText().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
      } else if (node.isArray()) {
        StringBuilder sb = new StringBuilder("[");
        for (JsonNode element : node) {
          sb.append(formatValue(element)).append(", ");
        }
        if (node.size() > 0) {
          // Drops the trailing separator, so [1, 2, becomes [1, 2 before the bracket is closed; an
          // empty array stays [].
          sb.delete(sb.length() - 2, sb.length()); // remove last ", "
        }
        sb.append("]");
        return sb.toString();
      } else if (node.isObject()) {
        return formatMap(node);
      } else {
        // Numbers, booleans and null fall through to Jackson's JSON text, such as 3, true or null.
        return node.toString();
      }
    } else {
      // Values that are not JsonNodes are written through toString, unquoted.
      return value.toString();
    }
  }

  private static String formatMap(JsonNode jsonObject) {
    StringBuilder sb = new StringBuilder("{\n");
    jsonObject.fields().forEachRemaining(entry -> {
      // Each key is quoted through formatValue, and each entry gets a two-space indent relative to
      // its own object's braces.
      sb.append("  ").append(formatValue(TextNode.valueOf(entry.getKey()))).append(" = ").append(formatValue(entry.getValue())).append("\n");
    });
    sb.append("}");
    return sb.toString();
  }

}
