/*
 * Serialises a RecordData to bytes by building an Avro record against the entity's schema. It
 * fills the system, entity, partition, schema and timestamp fields, then encodes the result.
 */
package cern.nxcals.api.ingestion;

import cern.nxcals.api.converters.ImmutableDataToAvroConverter;
import cern.nxcals.api.domain.EntitySchema;
import cern.nxcals.common.Schemas;
import cern.nxcals.common.avro.DefaultGenericRecordToBytesEncoder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;

class RecordDataToBytesConverter implements Function<RecordData, byte[]> {
    /**
     * Keyed by schema id; computeIfAbsent keeps the first schema stored for an id and reuses it
     * for every later record with that id.
     */
    private final ConcurrentHashMap<Long, Schema> schemaCache = new ConcurrentHashMap<>();

    @Override
    public byte[] apply(RecordData record) {
        GenericRecord genericRecord = convert(record);
        return DefaultGenericRecordToBytesEncoder.convertToBytes(genericRecord);
    }

    private GenericRecord convert(RecordData record) {
        EntitySchema schemaData = record.getSchemaData();
        Schema schema = createOrFindSchema(schemaData);
        GenericRecord genericRecord = ImmutableDataToAvroConverter.createDataGenericRecord(record.getData(), schema);
        genericRecord.put(Schemas.SYSTEM_ID.getFieldName(), record.getSystemId());
        genericRecord.put(Schemas.ENTITY_ID.getFieldName(), record.getEntityId());
        genericRecord.put(Schemas.PARTITION_ID.getFieldName(), record.getPartitionId());
        genericRecord.put(Schemas.SCHEMA_ID.getFieldName(), schemaData.getId());
        // Milliseconds times 1_000_000 gives nanoseconds, e.g. 1500 ms becomes 1_500_000_000; the
        // value is the time of conversion taken from the system clock.
        genericRecord.put(Schemas.TIMESTAMP.getFieldName(), System.currentTimeMillis() * 1_000_000L);
        return genericRecord;
    }

    private Schema createOrFindSchema(EntitySchema entitySchema) {
        return schemaCache.computeIfAbsent(entitySchema.getId(), schemaId -> entitySchema.getSchema());
    }
}
