package cern.nxcals.api.domain;

import java.time.Instant;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A change of a variable, recorded by the service. Instances built by users have no id yet, marked by Long.MIN_VALUE.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class VariableChangelog implements Identifiable {
    @Builder.Default
    long id = Long.MIN_VALUE;
    Long variableId;
    String oldVariableName;
    String newVariableName;
    String oldDescription;
    String newDescription;
    String oldUnit;
    String newUnit;
    VariableDeclaredType oldDeclaredType;
    VariableDeclaredType newDeclaredType;
    Long oldSystemId;
    Long newSystemId;
    Instant createTimeUtc;
    OperationType opType;
    String clientInfo;
}
