package cern.nxcals.ds.importer.metadata;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Spring Boot entry point of the WinCC OA metadata program; component scanning starts from this
 * package, so the DAO, consistency checker and scheduler beans below it are found.
 */
@SpringBootApplication
public class WinCCOAToNxcalsProxy {

    public static void main(String[] args) {
        SpringApplication.run(WinCCOAToNxcalsProxy.class, args);
    }
}
