/*
 * Spring Boot entry point that starts the application context, which picks up the annotated
 * components in this package tree.
 */
package cern.nxcals.ds.importer.metadata;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class TimToNxcalsProxy {

	public static void main(String[] args) {
		SpringApplication.run(TimToNxcalsProxy.class, args);
	}

}
