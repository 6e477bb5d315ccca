/*
 * Starts a Spring context with SparkContext and a modifier bean, configured through spark.*
 * properties. It checks that the resulting SparkSession has the app name, the passed Spark
 * property and the modifier's change, and that it can run a job.
 */
package cern.nxcals.common.config;

import static org.assertj.core.api.Assertions.assertThat;

import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;

class SparkContextTest {

    /**
     * Supplies one SparkSessionModifier bean; the test expects the session from SparkContext to
     * have gone through it.
     */
    static class Modifiers {
        @Bean
        SparkSessionModifier markSession() {
            return session -> session.conf().set("test.modified", "yes");
        }
    }

    @Test
    void shouldGiveAModifiedLocalSessionFromSparkSettings() {
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class))
                .withUserConfiguration(SparkContext.class, Modifiers.class)
                .withPropertyValues("spark.appName=context-test", "spark.masterType=local[1]",
                        "spark.properties.spark.ui.enabled=false")
                .run(context -> {
                    SparkSession session = context.getBean(SparkSession.class);
                    assertThat(session.sparkContext().appName()).isEqualTo("context-test");
                    // The spark.properties. prefix is expected to be stripped, so
                    // spark.properties.spark.ui.enabled arrives as spark.ui.enabled.
                    assertThat(session.conf().get("spark.ui.enabled")).isEqualTo("false");
                    assertThat(session.conf().get("test.modified")).isEqualTo("yes");
                    // range(5) gives ids 0 to 4; the filter id > 1 keeps 2, 3 and 4, so the count
                    // is 3.
                    assertThat(session.range(5).filter("id > 1").count()).isEqualTo(3);
                    session.stop();
                });
    }
}
