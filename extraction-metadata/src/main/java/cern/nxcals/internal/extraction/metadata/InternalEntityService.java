package cern.nxcals.internal.extraction.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.KeyValues;
import cern.nxcals.api.extraction.metadata.EntityService;

/**
 * What publishing needs: the entity a record belongs to, created on first use. The returned
 * entity's first history entry holds the partition and schema valid at the record time; a record
 * whose schema (or partition) differs from the stored one starts a new history entry at its time.
 */
public interface InternalEntityService extends EntityService {

    /**
     * Finds or creates the entity with these entity key values in the system, in the partition with
     * these partition key values, with this record schema (Avro JSON) at this time (nanoseconds or
     * any unit the system's time key uses).
     */
    Entity findOrCreateEntityFor(long systemId, KeyValues entityKeyValues, KeyValues partitionKeyValues,
            String recordFieldDefinitions, long recordTimestamp);

    /**
     * Same for an entity and partition known by id; the entity must exist.
     */
    Entity findOrCreateEntityFor(long systemId, long entityId, long partitionId, String recordFieldDefinitions,
            long recordTimestamp);
}
