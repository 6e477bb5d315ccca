package cern.nxcals.common.config;

import org.springframework.context.annotation.Configuration;

/**
 * The authentication configuration that the Spark context imports; local Spark needs none.
 */
@Configuration
public class AuthenticationContext {
}
