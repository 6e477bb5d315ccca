package cern.nxcals.ds.importer.app;

import cern.nxcals.ds.importer.producer.DataProducer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The WinCC OA producer program: transfers the data of the configured groups on their schedules.
 */
@SpringBootApplication(scanBasePackageClasses = { ProducerApplication.class, DataProducer.class })
public class ProducerApplication {
    public static void main(String[] args) {
        SpringApplication.run(ProducerApplication.class, args);
    }
}
