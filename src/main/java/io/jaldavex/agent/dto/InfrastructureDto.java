/*
 * Carries one provisioning request: the run's UUID, AWS credentials, the S3 bucket, region and
 * DynamoDB table used for Terraform state, and the blueprint folder name.
 */
package io.jaldavex.agent.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class InfrastructureDto {

    @NotNull(message = "UUID cannot be null")
    private UUID uuId;

    @NotBlank(message = "AWS Key cannot be blank")
    private String awsKey;

    @NotBlank(message = "AWS Secret cannot be blank")
    private String awsSecret;

    @NotBlank(message = "S3 Bucket Name cannot be blank")
    private String s3BucketName;

    @NotBlank(message = "DynamoDB Table Name cannot be blank")
    private String dynamoDbTableName;

    @NotBlank(message = "S3 Bucket Region cannot be blank")
    private String s3BucketRegion;

    @NotBlank(message = "Blueprint Name cannot be blank")
    private String blueprintName;
}
