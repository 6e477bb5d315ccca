package cern.nxcals.api.ingestion;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.EntitySchema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * A record ready for a data sink: its values, its time and the entity found or created for it, whose
 * newest history entry holds the partition and schema that apply at that time.
 */
@Getter
@ToString
@AllArgsConstructor
public class RecordData {
    @NonNull
    private final Entity entity;
    @NonNull
    private final ImmutableData data;
    private final long timestamp;

    public long getSystemId() {
        return entity.getSystemSpec().getId();
    }

    public long getEntityId() {
        return entity.getId();
    }

    public long getPartitionId() {
        return entity.getFirstEntityHistory().getPartition().getId();
    }

    public EntitySchema getSchemaData() {
        return entity.getFirstEntityHistory().getEntitySchema();
    }
}
