package cern.nxcals.api.extraction.metadata.feign;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * The body of a find-or-create call: the system, the record time and schema, and either the entity
 * and partition key values or the entity and partition ids.
 */
@Value
@Builder
public class FindOrCreateEntityRequest {
    long systemId;
    long recordTimestamp;
    String schema;
    Map<String, Object> entityKeyValues;
    Map<String, Object> partitionKeyValues;
    Long entityId;
    Long partitionId;
}
