package cern.nxcals.common;

import org.apache.avro.Schema;

/**
 * The fields that the platform adds to every stored record, beside the record's own fields: the ids
 * of its system, entity, partition and schema, and the time it was converted for sending.
 */
public enum Schemas {
    SYSTEM_ID("nxcals_system_id"),
    ENTITY_ID("nxcals_entity_id"),
    PARTITION_ID("nxcals_partition_id"),
    SCHEMA_ID("nxcals_schema_id"),
    TIMESTAMP("nxcals_timestamp");

    private final String fieldName;
    private final Schema schema = Schema.create(Schema.Type.LONG);

    Schemas(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * The Avro schema of the field's value: every one is a long.
     */
    public Schema getSchema() {
        return schema;
    }
}
