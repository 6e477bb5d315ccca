/*
 * The steps run in order and depend on each other. The system found first gives the id used in
 * both metadata queries, and the variable is looked up by the same name the published records
 * carry. A missing system or entity ends the run with IllegalStateException.
 */
package cern.nxcals.api.example;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.domain.VariableConfig;
import cern.nxcals.api.extraction.data.builders.DataQuery;
import cern.nxcals.api.extraction.metadata.EntityService;
import cern.nxcals.api.extraction.metadata.ServiceClientFactory;
import cern.nxcals.api.extraction.metadata.VariableService;
import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.api.extraction.metadata.queries.Variables;
import cern.nxcals.api.ingestion.Publisher;
import cern.nxcals.api.ingestion.PublisherFactory;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.TreeSet;

import org.apache.spark.sql.SparkSession;

/**
 * The client library as a caller uses it, against the metadata service and the Kafka brokers of the
 * settings (service.url, kafka.producer.bootstrap.servers): looks up a system, publishes a few
 * records of one device, looks up (or registers) the variable on the device's value, and queries
 * the variable's data of the last day from the storage the metadata service points at.
 */
public final class ClientLibraryExample {
    private static final String SYSTEM = "WINCCOA";
    private static final String NAME = "EXAMPLE:VOLTAGE";

    private ClientLibraryExample() {
    }

    public static void main(String[] args) throws Exception {
        SystemSpec system = ServiceClientFactory.createSystemSpecService().findByName(SYSTEM)
                .orElseThrow(() -> new IllegalStateException("No system " + SYSTEM));
        // The publisher converts each Double through record; try-with-resources closes it before
        // the metadata lookups start.
        try (Publisher<Double> publisher = PublisherFactory.newInstance().createPublisher(SYSTEM, ClientLibraryExample::record)) {
            for (double value = 1; value <= 3; value++) {
                // Runnable::run is passed as the executor, so work the publisher hands it runs on
                // the calling thread. get() blocks until each publish completes before the next
                // value is sent.
                System.out.println("Published: " + publisher.publishAsync(value, Runnable::run).get());
            }
        }
        EntityService entities = ServiceClientFactory.createEntityService();
        // The entity is found within the system's id by the same variable_name key value the
        // records carry.
        Entity entity = entities.findOne(Entities.suchThat().systemId().eq(system.getId()).and().keyValues()
                .eq(system, Collections.singletonMap("variable_name", NAME))).orElseThrow(IllegalStateException::new);
        VariableService variables = ServiceClientFactory.createVariableService();
        // When no variable has the name, one is created with a single config tying it to the
        // entity's value field, the field that record fills.
        Variable variable = variables.findOne(Variables.suchThat().systemId().eq(system.getId()).and().variableName().eq(NAME))
                .orElseGet(() -> variables.create(Variable.builder().variableName(NAME).systemSpec(system)
                        .configs(new TreeSet<>(Collections.singleton(VariableConfig.builder().entityId(entity.getId())
                                .fieldName("value").build()))).build()));
        System.out.println("Variable: " + variable);

        SparkSession session = SparkSession.builder().master("local[*]").appName("example")
                .config("spark.ui.enabled", "false").getOrCreate();
        Instant now = Instant.now();
        // The window spans the last 24 hours up to now; show prints the first rows of the result.
        DataQuery.builder(session).byVariables().system(SYSTEM).timeWindow(now.minus(1, ChronoUnit.DAYS), now)
                .variable(NAME).build().show();
        session.stop();
    }

    private static ImmutableData record(Double value) {
        Instant now = Instant.now();
        // The timestamp is in nanoseconds since the epoch: 1 s and 500_000_000 ns give
        // 1_500_000_000.
        return ImmutableData.builder().add("variable_name", NAME).add("application_arcgroup", "EXAMPLE")
                .add("timestamp", now.getEpochSecond() * 1_000_000_000L + now.getNano()).add("value", value).build();
    }
}
