package io.jaldavex.agent.terraform;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Binds jaldavex.* properties onto the inherited option fields, e.g. jaldavex.aws-access-key-id.
 */
@ConfigurationProperties(prefix = "jaldavex")
public class TerraformProperties extends TerraformOptions {
}
