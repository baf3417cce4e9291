package io.jaldavex.agent.terraform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs terraform CLI commands in the working directory. Each output line goes to the listeners
 * and, when configured, to a TCP log server.
 */
public class TerraformClient {
  private static final Logger log = LoggerFactory.getLogger(TerraformClient.class);

  private final TerraformOptions options;
  private File workingDirectory;
  /**
   * Listeners default to no-ops, so forward never checks for null.
   */
  private Consumer<String> outputListener = line -> { };
  private Consumer<String> errorListener = line -> { };
  private UUID uUid;
  private String remoteLogHost;
  private int remoteLogPort;

  public TerraformClient(TerraformOptions options) {
    this.options = options;
  }

  public void setWorkingDirectory(File workingDirectory) {
    this.workingDirectory = workingDirectory;
  }

  public void setOutputListener(Consumer<String> outputListener) {
    this.outputListener = outputListener;
  }

  public void setErrorListener(Consumer<String> errorListener) {
    this.errorListener = errorListener;
  }

  public void setuUid(UUID uUid) {
    this.uUid = uUid;
  }

  public void setRemoteLogServer(String host, int port) {
    this.remoteLogHost = host;
    this.remoteLogPort = port;
  }

  public CompletableFuture<Boolean> version() {
    return run(List.of("version"));
  }

  public CompletableFuture<Boolean> plan() {
    // init must come before plan in the same directory. run executes the commands in order and
    // stops at the first failure.
    return run(List.of("init", "-input=false"), List.of("plan", "-input=false"));
  }

  public CompletableFuture<Boolean> apply() {
    return run(List.of("apply", "-input=false", "-auto-approve"));
  }

  @SafeVarargs
  private CompletableFuture<Boolean> run(List<String>... commands) {
    // Runs on the common pool. A failed or non-zero command completes the future exceptionally,
    // and later commands are skipped.
    return CompletableFuture.supplyAsync(() -> {
      for (List<String> args : commands) {
        try {
          execute(args);
        } catch (Exception e) {
          throw new CompletionException(e);
        }
      }
      return true;
    });
  }

  private void execute(List<String> args) throws IOException, InterruptedException {
    List<String> command = new ArrayList<>();
    command.add("terraform");
    command.addAll(args);
    ProcessBuilder builder = new ProcessBuilder(command).directory(workingDirectory);
    Map<String, String> env = builder.environment();
    // Credentials reach terraform only through the child environment. ProcessBuilder's environment
    // map rejects null values, so both must be set.
    env.put("AWS_ACCESS_KEY_ID", options.getAwsAccessKeyId());
    env.put("AWS_SECRET_ACCESS_KEY", options.getAwsSecretAccessKey());
    Process process = builder.start();

    // Each command opens its own connection. The socket is null when no host is set or the server
    // can't be reached, and lines then go only to the listeners.
    try (Socket socket = connectRemoteLog()) {
      PrintWriter remoteLog = socket == null ? null : new PrintWriter(socket.getOutputStream(), true);
      // stderr is drained on its own thread while stdout is read here. Draining both keeps a full
      // pipe from stalling the process.
      Thread errors = new Thread(() -> forward(process.getErrorStream(), errorListener, remoteLog));
      errors.start();
      forward(process.getInputStream(), outputListener, remoteLog);
      // Join inside the try so the error thread's last lines are written before the socket closes.
      errors.join();
    }
    // Reached only after both streams hit end-of-file.
    int exitCode = process.waitFor();
    if (exitCode != 0) {
      throw new IllegalStateException(String.join(" ", command) + " exited with code " + exitCode);
    }
  }

  private Socket connectRemoteLog() {
    // No host means remote logging is off.
    if (remoteLogHost == null) {
      return null;
    }
    try {
      return new Socket(remoteLogHost, remoteLogPort);
    } catch (IOException e) {
      // An unreachable log server is logged and skipped; the command still runs.
      log.warn("Remote log server {}:{} unreachable: {}", remoteLogHost, remoteLogPort, e.getMessage());
      return null;
    }
  }

  private void forward(InputStream stream, Consumer<String> listener, PrintWriter remoteLog) {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
      String line;
      while ((line = reader.readLine()) != null) {
        listener.accept(line);
        if (remoteLog != null) {
          // Each line is prefixed with the run's UUID, e.g. "<uuid> terraform version". The writer
          // auto-flushes on println.
          remoteLog.println(uUid + " " + line);
        }
      }
    } catch (IOException e) {
      log.warn("Reading terraform output failed: {}", e.getMessage());
    }
  }
}
