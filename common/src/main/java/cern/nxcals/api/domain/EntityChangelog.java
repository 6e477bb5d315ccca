package cern.nxcals.api.domain;

import java.time.Instant;
import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A change of an entity, recorded by the service. Instances built by users have no id yet, marked by Long.MIN_VALUE.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class EntityChangelog implements Identifiable {
    @Builder.Default
    long id = Long.MIN_VALUE;
    Long entityId;
    Map<String, Object> oldEntityKeyValues;
    Map<String, Object> newEntityKeyValues;
    Long oldSystemId;
    Long newSystemId;
    Long oldPartitionId;
    Long newPartitionId;
    Instant createTimeUtc;
    OperationType opType;
    String clientInfo;
}
