/*
 * Spring configuration that binds TerraformProperties and exposes one TerraformClient bean. The
 * bean is built from the AWS subscription ID, access key ID and secret access key, copied from the
 * properties into a TerraformOptions object.
 */
package io.jaldavex.agent.terraform;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * This whole configuration is skipped when the context already holds a TerraformClient bean, so a
 * client the application supplies takes precedence over this one.
 */
@Configuration
@EnableConfigurationProperties(TerraformProperties.class)
@ConditionalOnMissingBean(TerraformClient.class)
@ComponentScan(basePackages = "io.jaldavex.agent.terraform")
@EnableAutoConfiguration
public class TerraformAutoConfiguration {
  private TerraformProperties tfProperties;

  public TerraformAutoConfiguration(TerraformProperties properties) {
    assert properties != null;
    tfProperties = properties;
  }

  @Bean
  public TerraformClient terraformClient() {
    TerraformOptions tfOptions = new TerraformOptions();
    // Each setter copies one property as-is, so an unset property reaches the client as whatever
    // its getter returns.
    tfOptions.setAwsSubscriptionId(tfProperties.getAwsSubscriptionId());
    tfOptions.setAwsAccessKeyId(tfProperties.getAwsAccessKeyId());
    tfOptions.setAwsSecretAccessKey(tfProperties.getAwsSecretAccessKey());

    return new TerraformClient(tfOptions);
  }

}
