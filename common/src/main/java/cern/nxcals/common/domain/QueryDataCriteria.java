package cern.nxcals.common.domain;

import cern.nxcals.api.domain.TimeWindow;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * What a data query asks the metadata service for: the resources of the named variables, or of the entities
 * with the given key values, in one system over one time window.
 */
@Value
@Builder
@Jacksonized
public class QueryDataCriteria {
    @NonNull
    String systemName;
    @NonNull
    TimeWindow timeWindow;
    @Singular
    List<String> variables;
    @Singular("entity")
    List<Map<String, Object>> entities;
}
