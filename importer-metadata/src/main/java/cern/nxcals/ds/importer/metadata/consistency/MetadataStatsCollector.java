/*
 * Publishes metadata-import error counts as Micrometer gauges. The seven gauges are registered
 * once in the constructor, each backed by its own AtomicInteger kept in a private holder. Each
 * public method overwrites one counter with the given number. A gauge therefore reports the latest
 * value set, not a running total.
 */
package cern.nxcals.ds.importer.metadata.consistency;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;
import org.springframework.stereotype.Component;

@Component
public class MetadataStatsCollector {

    private static final String INCONSISTENT_METADATA = "metadata.inconsistent";
    private static final String VARIABLE_REGISTRATION_ERRORS = "metadata.variable.registration.error";
    private static final String VARIABLE_MISCONFIGURED_ERRORS = "metadata.variable.misconfigured.error";
    private static final String VARIABLE_CHANGE_ERRORS = "metadata.variable.change.error";
    private static final String HIERARCHY_REGISTRATION_ERRORS = "metadata.hierarchy.registration.error";
    private static final String HIERARCHY_VARIABLE_REGISTRATION_ERRORS = "metadata.hierarchy.variable.registration.error";
    private static final String METADATA_PROCESS_GENERAL_ERROR = "metadata.process.general.error";

    private final MetadataMetrics commonMetrics;

    public MetadataStatsCollector(MeterRegistry registry) {
        // registry.gauge returns the same AtomicInteger it was given. Micrometer holds gauge state
        // only weakly, so storing these in commonMetrics keeps them from being collected.
        AtomicInteger inconsistentMetadata = registry.gauge(INCONSISTENT_METADATA, new AtomicInteger(), AtomicInteger::get);
        AtomicInteger variableRegistrationErrors = registry.gauge(VARIABLE_REGISTRATION_ERRORS, new AtomicInteger(), AtomicInteger::get);
        AtomicInteger variableMisconfiguredErrors = registry.gauge(VARIABLE_MISCONFIGURED_ERRORS, new AtomicInteger(), AtomicInteger::get);
        AtomicInteger variableChangeErrors = registry.gauge(VARIABLE_CHANGE_ERRORS, new AtomicInteger(), AtomicInteger::get);
        AtomicInteger hierarchyRegistrationErrors = registry.gauge(HIERARCHY_REGISTRATION_ERRORS, new AtomicInteger(), AtomicInteger::get);
        AtomicInteger hierarchyVariableRegistrationErrors = registry.gauge(HIERARCHY_VARIABLE_REGISTRATION_ERRORS, new AtomicInteger(), AtomicInteger::get);
        AtomicInteger processGeneralError = registry.gauge(METADATA_PROCESS_GENERAL_ERROR, new AtomicInteger(), AtomicInteger::get);

        // The arguments must follow the field order of MetadataMetrics, because its generated
        // constructor takes them in declaration order.
        commonMetrics = new MetadataMetrics(inconsistentMetadata, variableRegistrationErrors,
                variableMisconfiguredErrors, variableChangeErrors, hierarchyRegistrationErrors,
                hierarchyVariableRegistrationErrors, processGeneralError);
    }

    /**
     * set replaces the previous value. Calling with 5 and then 2 leaves the gauge at 2, so callers
     * pass a full count, not an increment.
     */
    public void inconsistentMetadata(int num) {
        commonMetrics.getInconsistentMetadata().set(num);
    }

    public void variableRegistrationErrors(int num) {
        commonMetrics.getVariableRegistrationErrors().set(num);
    }

    public void variableChangeErrors(int num) {
        commonMetrics.getVariableChangeErrors().set(num);
    }

    public void misconfiguredVariables(int num) {
        commonMetrics.getVariableMisconfiguredErrors().set(num);
    }

    public void hierarchyRegistrationErrors(int num) {
        commonMetrics.getHierarchyRegistrationErrors().set(num);
    }

    public void hierarchyVariableRegistrationErrors(int num) {
        commonMetrics.getHierarchyVariableRegistrationErrors().set(num);
    }

    public void processGeneralError(int num) {
        commonMetrics.getProcessGeneralError().set(num);
    }

    @Data
    private static final class MetadataMetrics {
        private final AtomicInteger inconsistentMetadata;
        private final AtomicInteger variableRegistrationErrors;
        private final AtomicInteger variableMisconfiguredErrors;
        private final AtomicInteger variableChangeErrors;
        private final AtomicInteger hierarchyRegistrationErrors;
        private final AtomicInteger hierarchyVariableRegistrationErrors;
        private final AtomicInteger processGeneralError;
    }
}
