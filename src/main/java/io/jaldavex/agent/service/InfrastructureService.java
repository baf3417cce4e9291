/*
 * Runs one provisioning request from start to end. createInfrastructure builds the blueprint
 * directory from the working directory, the UUID and the blueprint name, then clones the
 * repository into the UUID folder. It writes the S3 backend file, downloads the request's
 * variables JSON from S3 and converts it into Terraform variables in that directory.
 * provisionBluePrint then runs Terraform version, plan and apply there with the request's AWS
 * credentials, and deletes the UUID folder after success. A step that throws stops the steps after
 * it.
 */
package io.jaldavex.agent.service;

import com.fasterxml.jackson.databind.JsonNode;

import io.jaldavex.agent.config.GitLabConfig;
import io.jaldavex.agent.dto.InfrastructureDto;
import io.jaldavex.agent.exception.JaldaVexException;
import io.jaldavex.agent.terraform.TerraformClient;
import io.jaldavex.agent.terraform.TerraformOptions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.commons.io.FileDeleteStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class InfrastructureService {

    private static final Logger log = LoggerFactory.getLogger(InfrastructureService.class);

    @Value("${jaldavex.workingdir}")
    private String path;

    /**
     * Host and port of the remote log server that each TerraformClient is told to use.
     */
    @Value("${jaldavex.logserverhost}")
    private String logServerHost;

    @Value("${jaldavex.logserverport}")
    private int logServerPort;

    @Autowired
    private CreateBackendFile createBackendFile;

    @Autowired
    private JsonToTfVarsService jsonToTfVarsService;

    @Autowired
    private SaveFileToS3 saveFileToS3;

    @Autowired
    private TerraformClient terraformClient;


    @Autowired
    private GitLabConfig gitLabConfig;


    public ResponseEntity<String> createInfrastructure(InfrastructureDto infrastructureDto) {
        // Validate the input
        if (infrastructureDto.getUuId() == null) {
            log.error("InfrastructureDto is null, cannot create infrastructure");
            throw new JaldaVexException("InfrastructureDto cannot be null");
        }

        // With working directory /work, UUID U and blueprint vpc this gives /work/U/vpc, while the
        // repository clone goes to its parent /work/U.
        String directoryPath = path + "/" + infrastructureDto.getUuId() + "/" + infrastructureDto.getBlueprintName();
        // Rejects blueprint names that climb out of the UUID folder: "../V" normalizes to /work/V,
        // which does not start with /work/U.
        if (!Paths.get(directoryPath).normalize().startsWith(Paths.get(path, infrastructureDto.getUuId().toString()).normalize())) {
            throw new JaldaVexException("Blueprint name must stay inside its folder: " + infrastructureDto.getBlueprintName());
        }
        gitLabConfig.codePullFromSource(path + "/" +infrastructureDto.getUuId());

        // Create backend file
        createBackendFile.createBackendFile(infrastructureDto, directoryPath);

        // Download and parse variables JSON from S3
        String bucketPathForJson = infrastructureDto.getUuId() + "/Json/variables.json";

        // The object key follows the same layout as the state key, for example
        // U/Json/variables.json in the request's bucket; a download or parse failure throws
        // JaldaVexException.
        JsonNode variablesJson = saveFileToS3.downloadFileFromS3Bucket(infrastructureDto,
                bucketPathForJson);

        // Convert JSON to Terraform variable files
        jsonToTfVarsService.convertJsonToTfVarsJsonFile(variablesJson,directoryPath);

        // The string from provisionBluePrint becomes the body of a 201 Created response.
        return new ResponseEntity<>(provisionBluePrint(directoryPath,infrastructureDto,path), HttpStatus.CREATED);
    }

    @Async("cpuBoundTaskExecutor")
    public String provisionBluePrint(String directoryPath, InfrastructureDto infrastructureDto, String archivePath) {
        try {
            // Creates a new client on each call, set up with this request's AWS key and secret,
            // separate from the injected terraformClient field.
            TerraformClient terraformClient = new TerraformClient(getAccountOptions(infrastructureDto));

            log.info("Setting the terraform path to: {}", directoryPath);
            terraformClient.setWorkingDirectory(new File(directoryPath));

            terraformClient.setOutputListener(System.out::println);
            terraformClient.setErrorListener(System.out::println);

            terraformClient.setuUid(infrastructureDto.getUuId());
            terraformClient.setRemoteLogServer(logServerHost, logServerPort);

            log.info("Starting Terraform operations for blueprint: {}", infrastructureDto.getBlueprintName());
            // Each get() waits for its command, so plan starts only after version finishes, and
            // apply only after plan.
            terraformClient.version().get();
            terraformClient.plan().get();
            terraformClient.apply().get();

            log.info("Terraform operations completed successfully for blueprint: {}", infrastructureDto.getBlueprintName());

            // Removes the whole UUID folder, clone included. It is reached only when all three
            // commands succeed, so a failed run leaves its files behind.
            archiveSource(archivePath+ "/" +infrastructureDto.getUuId());

            return "Blueprint triggered successfully with UUID: " + infrastructureDto.getUuId();
        } catch (Exception e) {
            // Every failure is logged with its stack trace and rethrown as a JaldaVexException
            // that names only the UUID; this includes a deletion error from archiveSource.
            log.error("Error during Terraform operations for blueprint: {}. Error: {}", infrastructureDto.getBlueprintName(), e.getMessage(), e);

            throw new JaldaVexException("Error triggering blueprint with UUID: " + infrastructureDto.getUuId());
        }
    }

    private TerraformOptions getAccountOptions(InfrastructureDto infrastructureDto) {
        if (infrastructureDto == null) {
            log.error("User object is null, cannot retrieve account options");
            throw new IllegalArgumentException("User cannot be null");
        }

        TerraformOptions options = new TerraformOptions();

        options.setAwsAccessKeyId(infrastructureDto.getAwsKey());
        options.setAwsSecretAccessKey(infrastructureDto.getAwsSecret());

        return options;
    }

    /**
     * FileDeleteStrategy.FORCE deletes directories recursively and does nothing when the path does
     * not exist; a null or empty path is skipped before the delete is tried.
     */
    private void archiveSource(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            log.warn("File path is null or empty, skipping deletion");
            return;
        }

        try {
            FileDeleteStrategy.FORCE.delete(new File(filePath));
        } catch (IOException e) {
            log.error("Failed to delete file at path: {}. Error: {}", filePath, e.getMessage(), e);
            throw new RuntimeException("Failed to delete source file", e);
        }
    }
}
