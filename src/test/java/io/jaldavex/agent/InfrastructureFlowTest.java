package io.jaldavex.agent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jaldavex.agent.dto.InfrastructureDto;
import io.jaldavex.agent.exception.JaldaVexException;
import io.jaldavex.agent.service.CreateBackendFile;
import io.jaldavex.agent.service.InfrastructureService;
import io.jaldavex.agent.service.JsonToTfVarsService;
import io.jaldavex.agent.service.SaveFileToS3;
import io.jaldavex.agent.utils.JsonToTfVars;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Its own H2 database name keeps it apart from AgentJobsTest's context.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:h2:mem:flow")
class InfrastructureFlowTest {

    private static final String BUCKET = "jaldavex-state";
    /**
     * Static because the listener thread fills it before any test instance exists.
     */
    private static final BlockingQueue<String> remoteLog = new LinkedBlockingQueue<>();
    private static Path workingDir;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private SaveFileToS3 saveFileToS3;

    @Autowired
    private CreateBackendFile createBackendFile;

    @Autowired
    private InfrastructureService infrastructureService;

    @Autowired
    private JsonToTfVarsService jsonToTfVarsService;

    /**
     * Runs before the Spring context starts, so the directory, repository and log port exist when
     * jaldavex.* is read.
     */
    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) throws Exception {
        workingDir = Files.createTempDirectory("agent-work");
        File repository = Files.createTempDirectory("blueprints").toFile();
        FileUtils.copyDirectory(new File("stubs/blueprints"), repository);
        // Commits stubs/blueprints into a fresh git repository; jaldavex.giturl points at it as a
        // file URI.
        try (Git git = Git.init().setDirectory(repository).call()) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("Blueprints").setAuthor("test", "test@localhost").setCommitter("test", "test@localhost").call();
        }
        // Port 0 picks a free port, which is handed over as jaldavex.logserverport.
        ServerSocket logServer = new ServerSocket(0);
        Thread listener = new Thread(() -> {
            // Serves one connection at a time, reading each to end-of-stream. That fits terraform
            // commands running one after another; a failed accept ends the thread.
            while (true) {
                try (Socket socket = logServer.accept();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                    reader.lines().forEach(remoteLog::add);
                } catch (Exception e) {
                    return;
                }
            }
        });
        // Daemon so the open accept never keeps the JVM alive.
        listener.setDaemon(true);
        listener.start();
        registry.add("jaldavex.workingdir", workingDir::toString);
        registry.add("jaldavex.giturl", () -> repository.toURI().toString());
        registry.add("jaldavex.logserverport", logServer::getLocalPort);
    }

    private static InfrastructureDto request(UUID uuid) {
        // Every test uses this request and varies only the UUID.
        return new InfrastructureDto(uuid, "S3RVER", "S3RVER", BUCKET, "terraform-locks", "us-east-1", "s3-bucket");
    }

    @Test
    void createRunsTheBlueprintAndRemovesTheSource() throws Exception {
        UUID uuid = UUID.randomUUID();
        JsonNode variables = new ObjectMapper().readTree(
                "{\"variable\":{\"bucket_name\":[{\"default\":\"demo-bucket\"}],\"tags\":[{\"default\":{\"env\":\"dev\"}}]}}");
        // variables.json must already be in the bucket under <uuid>/Json/ before create is called.
        assertThat(saveFileToS3.saveFileToS3Bucket(request(uuid), BUCKET, variables, uuid + "/Json/variables.json", "us-east-1")).isTrue();

        ResponseEntity<String> answer = rest.postForEntity("/infrastructure/create", request(uuid), String.class);

        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        assertThat(answer.getBody()).isEqualTo("Blueprint triggered successfully with UUID: " + uuid);
        String lines = "";
        // Stops once a line mentioning terraform apply has been collected, or after 5 seconds
        // without a line.
        for (String line; (line = remoteLog.poll(5, TimeUnit.SECONDS)) != null && !lines.contains("terraform apply"); ) {
            lines += line + "\n";
        }
        // Every forwarded line starts with the run's UUID. The commands are version, init, plan,
        // apply.
        assertThat(lines).contains(uuid + " terraform version", uuid + " terraform init -input=false",
                uuid + " terraform plan -input=false", uuid + " terraform.tfvars", uuid + " backend.tf",
                uuid + " terraform apply -input=false -auto-approve");
        // The per-UUID working directory is removed after the run.
        assertThat(workingDir.resolve(uuid.toString())).doesNotExist();
    }

    @Test
    void createRefusesABlankFieldOrABlueprintOutsideItsFolder() {
        InfrastructureDto blank = request(UUID.randomUUID());
        // A blank name is rejected with 400. A name leaving the blueprint folder fails with 500
        // and creates nothing outside.
        blank.setBlueprintName(" ");
        assertThat(rest.postForEntity("/infrastructure/create", blank, String.class).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        blank.setBlueprintName("../outside");
        assertThat(rest.postForEntity("/infrastructure/create", blank, String.class).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(workingDir.resolve("outside")).doesNotExist();
    }

    @Test
    void backendFileNamesTheStateInS3(@TempDir Path dir) throws Exception {
        UUID uuid = UUID.randomUUID();
        assertThat(createBackendFile.createBackendFile(request(uuid), dir.toString())).isTrue();
        // Exact text, including the trailing blank line.
        assertThat(Files.readString(dir.resolve("backend.tf"))).isEqualTo("terraform {\n"
                + "   backend \"s3\" {\n"
                + "    bucket         = \"jaldavex-state\"\n"
                + "    key            = \"" + uuid + "/State/terraform.tfstate\"\n"
                + "    region         = \"us-east-1\"\n"
                + "    dynamodb_table = \"terraform-locks\"\n"
                + "    encrypt        = true\n"
                + "  }\n"
                + "}\n\n");
    }

    @Test
    void tfvarsFormatsEachKindOfDefault(@TempDir Path dir) throws Exception {
        // Covers string, number, list, map (keys quoted, even with dots and slashes) and escaped
        // quote, backslash and newline. Numbers stay bare: 3 gives "count = 3", while "web" gives
        // "name = \"web\"". "region" has no default and is left out.
        JsonNode variables = new ObjectMapper().readTree("{\"name\":[{\"default\":\"web\"}],\"count\":[{\"default\":3}],"
                + "\"zones\":[{\"default\":[\"a\",\"b\"]}],\"tags\":[{\"default\":{\"env\":\"dev\",\"k8s.io/role\":\"1\"}}],"
                + "\"motd\":[{\"default\":\"say \\\"hi\\\"\\\\\\nbye\"}],\"region\":[{\"type\":\"string\"}]}");
        JsonToTfVars.writeTfvarsFile(dir.toString(), JsonToTfVars.parseVariables(variables));
        // Lines end with the platform separator.
        assertThat(Files.readString(dir.resolve("terraform.tfvars"))).isEqualTo(
                "name = \"web\"\ncount = 3\nzones = [\"a\", \"b\"]\ntags = {\n  \"env\" = \"dev\"\n  \"k8s.io/role\" = \"1\"\n}\nmotd = \"say \\\"hi\\\"\\\\\\nbye\"\n".replace("\n", System.lineSeparator()));
    }

    @Test
    void createStepsReportTheirFailure(@TempDir Path dir) throws Exception {
        UUID uuid = UUID.randomUUID();
        // Each step signals failure by throwing rather than returning false.
        assertThatThrownBy(() -> infrastructureService.provisionBluePrint(dir.resolve("missing").toString(), request(uuid), dir.toString()))
                .isInstanceOf(JaldaVexException.class);
        assertThatThrownBy(() -> saveFileToS3.downloadFileFromS3Bucket(request(uuid), uuid + "/Json/variables.json"))
                .hasMessageContaining("does not exist");
        Path file = Files.createFile(dir.resolve("file"));
        assertThatThrownBy(() -> jsonToTfVarsService.convertJsonToTfVarsJsonFile(new ObjectMapper().readTree("{}"), file.toString()))
                .isInstanceOf(JaldaVexException.class);
    }
}
