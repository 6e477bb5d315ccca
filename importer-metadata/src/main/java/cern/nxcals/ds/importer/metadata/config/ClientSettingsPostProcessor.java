package cern.nxcals.ds.importer.metadata.config;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Hands over the program settings that the JDK and the platform client read as JVM system
 * properties, once the settings are read and before any bean is built: kerberos.krb5conf (as
 * java.security.krb5.conf), service.url (the metadata service) and the publisher's
 * kafka.producer.bootstrap.servers and kafka.producer.topic. An absent setting leaves the system
 * property as it is.
 */
public class ClientSettingsPostProcessor implements EnvironmentPostProcessor {

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        copy(environment, "kerberos.krb5conf", "java.security.krb5.conf");
        copy(environment, "service.url", "service.url");
        copy(environment, "kafka.producer.bootstrap.servers", "kafka.producer.bootstrap.servers");
        copy(environment, "kafka.producer.topic", "kafka.producer.topic");
    }

    private static void copy(ConfigurableEnvironment environment, String setting, String systemProperty) {
        String value = environment.getProperty(setting);
        if (value != null) {
            System.setProperty(systemProperty, value);
        }
    }
}
