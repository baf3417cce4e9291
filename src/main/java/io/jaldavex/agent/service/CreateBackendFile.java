/*
 * Writes a backend.tf into a blueprint directory so that Terraform keeps its state in the
 * request's S3 bucket and locks it through the DynamoDB table. It then points the injected
 * TerraformClient at that directory. It returns false only when writing the file fails.
 */
package io.jaldavex.agent.service;

import io.jaldavex.agent.dto.InfrastructureDto;
import io.jaldavex.agent.terraform.TerraformClient;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CreateBackendFile {


    @Autowired
    private TerraformClient terraform;


    public Boolean createBackendFile(InfrastructureDto infrastructureDto,String path) {
        Map<String, String> terraformVariables = new HashMap<>();

        // Populate values from InfrastructureDto
        terraformVariables.put("bucket", infrastructureDto.getS3BucketName());
        // Keeps state separate for each request: a UUID U gives the object key
        // "U/State/terraform.tfstate" in the bucket.
        terraformVariables.put("key", infrastructureDto.getUuId() + "/State/terraform.tfstate");
        terraformVariables.put("region", infrastructureDto.getS3BucketRegion());
        terraformVariables.put("dynamodb_table", infrastructureDto.getDynamoDbTableName());
        // generateTerraformContent writes this value without quotes, so Terraform reads it as a
        // boolean.
        terraformVariables.put("encrypt", "true");


        String terraformContent = generateTerraformContent(terraformVariables);



        // Create the directory and write the file
        try {
            writeFile(path, "backend.tf", terraformContent);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Reached only after the file was written; on an IOException the method has already
        // returned false.
        terraform.setWorkingDirectory(new File(path));

        return true;
    }

    /**
     * Places the values into a fixed terraform backend "s3" block; a missing map entry would be
     * written as the text null.
     */
    private static String generateTerraformContent(Map<String, String> variables) {
        StringBuilder content = new StringBuilder();

        content.append("terraform {\n");
        content.append("   backend \"s3\" {\n");
        content.append("    bucket         = \"").append(variables.get("bucket")).append("\"\n");
        content.append("    key            = \"").append(variables.get("key")).append("\"\n");
        content.append("    region         = \"").append(variables.get("region")).append("\"\n");
        content.append("    dynamodb_table = \"").append(variables.get("dynamodb_table")).append("\"\n");
        content.append("    encrypt        = ").append(variables.get("encrypt")).append("\n");
        content.append("  }\n");
        content.append("}\n\n");

        return content.toString();
    }

    private static void writeFile(String directoryPath, String fileName, String content) throws IOException {
        Path path = Paths.get(directoryPath);

        // Create the directory if it does not exist
        if (!Files.exists(path)) {
            // Also creates any missing parent folders.
            Files.createDirectories(path);
        }

        String filePath = Paths.get(directoryPath, fileName).toString();
        // FileWriter replaces an existing backend.tf rather than appending to it.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
            writer.write(content);
        }
    }
}
