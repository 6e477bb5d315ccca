package cern.nxcals.ds.importer.producer.config;

import cern.nxcals.ds.importer.common.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The executors of the producers: tables are read and published on the producer executor, and what
 * was published is stored, one table after the other, on the single state updater thread.
 */
@Configuration
public class ProducerExecutors {

    @Bean(destroyMethod = "shutdown")
    public ExecutorService producerExecutor(@Value("${producer.processing.threads:4}") int threads) {
        return Executors.newFixedThreadPool(threads, Utils.createThreadFactory("producer-%d"));
    }

    @Bean(destroyMethod = "shutdown")
    public ExecutorService stateUpdater() {
        return Executors.newSingleThreadExecutor(Utils.createThreadFactory("state-updater-%d"));
    }
}
