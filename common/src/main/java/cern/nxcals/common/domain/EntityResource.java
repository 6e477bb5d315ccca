package cern.nxcals.common.domain;

import cern.nxcals.api.domain.EntityHistory;
import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.domain.VariableConfig;

import java.net.URI;
import java.util.Set;

import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Where the data of one entity history lies for a query: over which part of the query window, in which
 * HDFS folders and HBase tables. A variable query also names the variable and its config behind it.
 */
@Value
@Builder
@Jacksonized
public class EntityResource {
    @NonNull
    EntityHistory entityHistory;
    @NonNull
    TimeWindow timeWindow;
    @NonNull
    Resource resource;
    String variableName;
    VariableConfig variableConfig;

    @Value
    @Builder
    @Jacksonized
    public static class Resource {
        @Singular
        Set<URI> hdfsPaths;
        String hbaseNamespace;
        @Singular
        Set<String> hbaseTableNames;
    }
}
