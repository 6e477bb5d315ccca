package cern.nxcals.ds.importer.metadata.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;

/**
 * The single thread that runs the metadata schedule and the worker pool that registers and
 * verifies variables in parallel. Spring shuts both down with the context.
 */
@Configuration
public class ExecutorsConfig {

    /**
     * Built after the Kerberos login, so no scheduled run talks to the platform before the program
     * has signed in, and a failed login stops the start before any run.
     */
    @Bean
    @DependsOn("kerberos")
    public ScheduledExecutorService metadataExecutor() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Primary, since the scheduled executor is an ExecutorService too.
     */
    @Bean
    @Primary
    public ExecutorService workerExecutor(@Value("${metadata.worker.threads:8}") int threads) {
        return Executors.newFixedThreadPool(threads);
    }
}
