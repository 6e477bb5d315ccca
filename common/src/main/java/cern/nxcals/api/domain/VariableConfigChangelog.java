package cern.nxcals.api.domain;

import java.time.Instant;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A change of a variable config, recorded by the service. Instances built by users have no id yet, marked by Long.MIN_VALUE.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class VariableConfigChangelog implements Identifiable {
    @Builder.Default
    long id = Long.MIN_VALUE;
    Long variableConfigId;
    Long oldVariableId;
    Long newVariableId;
    Long oldEntityId;
    Long newEntityId;
    String oldFieldName;
    String newFieldName;
    Instant createTimeUtc;
    OperationType opType;
    String clientInfo;
}
