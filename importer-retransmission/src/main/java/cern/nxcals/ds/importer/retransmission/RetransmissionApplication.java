package cern.nxcals.ds.importer.retransmission;

import cern.nxcals.ds.importer.producer.DataProducer;
import cern.nxcals.ds.importer.producer.DefaultBatchConverter;
import cern.nxcals.ds.importer.producer.ParallelDataProducer;
import cern.nxcals.ds.importer.producer.SequentialDataProducer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;

/**
 * The retransmission shell: send-all and send-variables at the transfer> prompt resend a data
 * source's values through the producer library, with the retransmission producer and its DAOs alone
 * (the producer program's own producers and schedule are not part of it).
 */
@SpringBootApplication
@ComponentScan(basePackageClasses = { RetransmissionApplication.class, DataProducer.class },
        excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE,
                classes = { ParallelDataProducer.class, SequentialDataProducer.class }))
public class RetransmissionApplication {
    public static void main(String[] args) {
        // run returns once the shell ends (exit, quit): closing stops the producer's executors with it
        SpringApplication.run(RetransmissionApplication.class, args).close();
    }

    @Bean
    public DefaultBatchConverter defaultBatchConverter() {
        // the group under the field the WinCC OA data queries name it
        return new DefaultBatchConverter("application_arcgroup");
    }
}
