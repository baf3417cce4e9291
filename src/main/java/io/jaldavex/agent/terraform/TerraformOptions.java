package io.jaldavex.agent.terraform;

import lombok.Data;

/**
 * AWS credentials are passed to terraform as environment variables.
 */
@Data
public class TerraformOptions {
  private String awsSubscriptionId;
  private String awsAccessKeyId;
  private String awsSecretAccessKey;
}
