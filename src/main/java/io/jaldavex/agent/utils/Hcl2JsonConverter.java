/*
 * Converts an HCL file to JSON by running the external hcl2json command on it and capturing its
 * output, which is then either written to a file or returned in a StringBuilder. Both public
 * methods first check their paths with validateFilePath and start the process with stderr merged
 * into stdout. They read all output before waiting for the process to exit, and treat a non-zero
 * exit code as failure. Any IOException is logged and rethrown wrapped in a new one.
 */
package io.jaldavex.agent.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hcl2JsonConverter {

  private static final Logger logger = LoggerFactory.getLogger(Hcl2JsonConverter.class);

  public static void convertHclToJson(String inputFilePath, String outputFilePath) throws IOException {
    // Validate file paths
    validateFilePath(inputFilePath, true);
    // For the output path only the parent directory has to exist; Files.write then creates the
    // file or overwrites an existing one.
    validateFilePath(outputFilePath, false);

    // Build the command
    List<String> command = new ArrayList<>();
    command.add("hcl2json"); // Ensure hcl2json is in the PATH
    command.add(inputFilePath);

    ProcessBuilder processBuilder = new ProcessBuilder(command);
    // With the streams merged, error messages end up in jsonOutput, so the failure exception below
    // carries them; on success, any stderr text is kept in the result too.
    processBuilder.redirectErrorStream(true);

    try {
      // Execute the command
      Process process = processBuilder.start();

      // Capture the output
      StringBuilder jsonOutput = new StringBuilder();
      // The output is drained completely before waiting for exit, so the child process cannot
      // stall on a full pipe buffer.
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          jsonOutput.append(line).append(System.lineSeparator());
        }
      }
      // onExit().join() blocks until the process ends, and only exit code 0 counts as success.
      if (process.onExit().join().exitValue() != 0) {
        throw new IOException("hcl2json failed: " + jsonOutput);
      }

      // Write the output to the specified file
      Files.write(Paths.get(outputFilePath), jsonOutput.toString().getBytes());

      logger.info("Conversion successful. Output written to {}", outputFilePath);
    } catch (IOException e) {
      logger.error("Error during conversion process", e);
      // The non-zero-exit IOException thrown above is also caught here, so callers receive it
      // wrapped one level deeper.
      throw new IOException("Error during conversion process", e);
    }
  }

  public static StringBuilder convertHclToJsonString(String inputFilePath) throws IOException {
    // Validate file path
    validateFilePath(inputFilePath, true);

    // Build the command
    List<String> command = new ArrayList<>();
    command.add("hcl2json"); // Ensure hcl2json is in the PATH
    command.add(inputFilePath);

    ProcessBuilder processBuilder = new ProcessBuilder(command);
    processBuilder.redirectErrorStream(true);

    try {
      // Execute the command
      Process process = processBuilder.start();

      // Capture the output
      StringBuilder jsonOutput = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          jsonOutput.append(line).append(System.lineSeparator());
        }
      }
      if (process.onExit().join().exitValue() != 0) {
        throw new IOException("hcl2json failed: " + jsonOutput);
      }
      // Every line, including the last, ends with the platform line separator.
      return jsonOutput;
    } catch (IOException e) {
      logger.error("Error during conversion process", e);
      throw new IOException("Error during conversion process", e);
    }
  }

  /**
   * When shouldExist is true, the path must exist as a file or directory. When it is false, only
   * the parent of its absolute form must exist, so a bare name like out.json is checked against
   * the working directory.
   */
  private static void validateFilePath(String filePath, boolean shouldExist) throws IOException {
    File file = new File(filePath);
    if (shouldExist && !file.exists()) {
      throw new IOException("File does not exist: " + filePath);
    }
    if (!shouldExist && !file.getAbsoluteFile().getParentFile().exists()) {
      throw new IOException("Output directory does not exist: " + file.getParent());
    }
  }

}
