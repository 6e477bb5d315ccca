/*
 * Builds Spark beans through Spring parameter injection: a SparkProperties bound from "spark"
 * configuration keys feeds createSparkConf, whose SparkConf feeds createSparkSession, which then
 * hands the new session and the list of SparkSessionModifier beans to SparkUtils.
 */
package cern.nxcals.common.config;

import cern.nxcals.api.config.SparkProperties;
import cern.nxcals.api.utils.SparkUtils;

import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.sql.SparkSession;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * This context configures the Spark.
 */
@Deprecated
@Configuration
@Import(AuthenticationContext.class)
public class SparkContext {

    @Bean
    public SparkConf createSparkConf(SparkProperties sparkProperties) {
        return SparkUtils.createSparkConf(sparkProperties);
    }

    /*
     * Creates sparkSession and applies all the given session modifiers to it.
     */

    @Bean
    public SparkSession createSparkSession(SparkConf sparkConf, List<SparkSessionModifier> modifierList) {
        SparkSession sparkSession = SparkUtils.createSparkSession(sparkConf);
        // Runs before the session is returned, so beans that inject SparkSession receive it after
        // the modifiers were passed to it.
        SparkUtils.modifySparkSession(sparkSession, modifierList);
        return sparkSession;
    }

    /**
     * Spring fills this empty object from keys under the "spark" prefix after construction.
     */
    @Bean
    @ConfigurationProperties(prefix = "spark")
    public SparkProperties createSparkPropertiesConfig() {
        return new SparkProperties();
    }
}
