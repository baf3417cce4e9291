package io.jaldavex.agent.dto;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "app_config")
public class AppConfigDto {

    /**
     * IDENTITY means the database assigns the key on insert. A new instance holds 0 until it is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long configId;

    private String organization;

    @Column(name = "dynamodb_table_name")
    private String dynamodbTableName;

    @Column(name = "s3_bucket_name")
    private String s3BucketName;

    @Column(name = "aws_region")
    private String awsRegion;

    @Column(name = "created_on")
    private LocalDateTime createdOn;
}
