package io.jaldavex.agent.service;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jaldavex.agent.dto.InfrastructureDto;
import io.jaldavex.agent.exception.JaldaVexException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.springframework.stereotype.Service;

@Service
public class SaveFileToS3 {


    /**
     * Uploads jsonNode as JSON to bucketName/path; never throws, and any failure or empty ETag
     * gives false.
     */
    public boolean saveFileToS3Bucket(InfrastructureDto infrastructureDto, String bucketName, JsonNode jsonNode,
                                      String path, String region) {
        // Stays false unless S3 returns a non-empty ETag.
        boolean flag = false;

        // Create credentials using access key and secret key
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(infrastructureDto.getAwsKey(), infrastructureDto.getAwsSecret());

        // Initialize the S3 client with the specified region and credentials
        AmazonS3 s3Client = AmazonS3ClientBuilder.standard()
                .withRegion(String.valueOf(region))
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                .build();

        // Create an ObjectMapper instance
        ObjectMapper objectMapper = new ObjectMapper();

        // Both S3 clients are built fresh on each call from the DTO's key and secret, never
        // cached.
        try {
            // Convert the JsonNode to a byte array
            byte[] jsonBytes = objectMapper.writeValueAsBytes(jsonNode);

            // Convert the byte array to an InputStream
            InputStream inputStream = new ByteArrayInputStream(jsonBytes);

            // Create metadata for the file
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(jsonBytes.length);

            // Upload the InputStream to S3
            PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, path, inputStream, null);
            PutObjectResult result = s3Client.putObject(putObjectRequest);

            // Check upload result
            if (result.getETag() != null && !result.getETag().isEmpty()) {
                System.out.println("File uploaded successfully.");
                flag = true;
            } else {
                System.out.println("File upload failed.");
            }

            // Close the InputStream
            inputStream.close();

        } catch (Exception e) {
            // Failures are printed, not rethrown, so callers only see the false result.
            e.printStackTrace();
            System.out.println("Exception during file upload: " + e.getMessage());
        }
        return flag;
    }

    /**
     * Reads bucket/folderPath, e.g. "<uuid>/Json/variables.json", with the DTO's keys and region;
     * any failure, including a missing object or invalid JSON, throws JaldaVexException.
     */
    public JsonNode downloadFileFromS3Bucket(InfrastructureDto infrastructureDto,
                                             String folderPath) {
        // Create credentials using access key and secret key
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(infrastructureDto.getAwsKey(), infrastructureDto.getAwsSecret());

        // Initialize the S3 client with the specified region and credentials
        AmazonS3 s3Client = AmazonS3ClientBuilder.standard()
                .withRegion(infrastructureDto.getS3BucketRegion())
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                .build();

        // JsonNode to hold the parsed JSON
        JsonNode jsonNode = null;

        // Initialize ObjectMapper for JSON parsing
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            // Download the file from S3
            S3Object s3Object = s3Client.getObject(new GetObjectRequest(infrastructureDto.getS3BucketName(), folderPath));
            // readTree consumes the whole document before the stream is closed.
            InputStream inputStream = s3Object.getObjectContent();

            // Read JSON file to JsonNode
            jsonNode = objectMapper.readTree(inputStream);

            // Close the InputStream
            inputStream.close();

            System.out.println("File downloaded and parsed successfully.");

        } catch (Exception e) {
            e.printStackTrace();
            // The message carries only the cause's text; the stack trace goes to stderr.
            throw new JaldaVexException("Exception during file download or parsing: " + e.getMessage());
        }

        return jsonNode;
    }

}
