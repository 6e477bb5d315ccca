package cern.nxcals.api.converters;

import cern.cmw.datax.EntryType;
import cern.cmw.datax.ImmutableData;
import cern.cmw.datax.ImmutableEntry;
import cern.nxcals.common.Schemas;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

/**
 * Converts records to Avro: a record's schema, and a record's values into a generic record of a schema.
 * Every data field may be null; nested records and arrays keep their structure.
 */
public final class ImmutableDataToAvroConverter {
    private static final String RECORD_NAME = "data";
    private static final String NAMESPACE = "cern.nxcals";
    private static final Schema NULL = Schema.create(Schema.Type.NULL);

    /**
     * The schema of a stored record: the {@link Schemas} fields first, then the record's fields in
     * their order. Records with the same field names and types give equal schemas.
     */
    public static Schema createSchema(ImmutableData data) {
        List<Schema.Field> fields = new ArrayList<>();
        for (Schemas systemField : Schemas.values()) {
            fields.add(new Schema.Field(systemField.getFieldName(), systemField.getSchema(), null, (Object) null));
        }
        fields.addAll(dataFields(data, RECORD_NAME));
        return Schema.createRecord(RECORD_NAME, null, NAMESPACE, false, fields);
    }

    /**
     * A generic record of the schema holding the record's values; the schema's other fields stay unset.
     *
     * @throws org.apache.avro.AvroRuntimeException for an entry that the schema has no field for
     */
    public static GenericRecord createDataGenericRecord(ImmutableData data, Schema schema) {
        GenericRecord record = new GenericData.Record(schema);
        for (ImmutableEntry entry : data.getEntries()) {
            Schema.Field field = schema.getField(entry.getName());
            if (field == null) {
                throw new org.apache.avro.AvroRuntimeException(
                        "Field " + entry.getName() + " is not in schema " + schema.getFullName());
            }
            record.put(field.pos(), toAvro(entry.get(), field.schema()));
        }
        return record;
    }

    private static List<Schema.Field> dataFields(ImmutableData data, String recordName) {
        List<Schema.Field> fields = new ArrayList<>();
        if (data != null) {
            for (ImmutableEntry entry : data.getEntries()) {
                Schema schema = schemaOf(entry.getType(), entry.get(), recordName + "_" + entry.getName());
                fields.add(new Schema.Field(entry.getName(), Schema.createUnion(Arrays.asList(NULL, schema)), null,
                        (Object) null));
            }
        }
        return fields;
    }

    private static Schema schemaOf(EntryType type, Object value, String name) {
        switch (type) {
        case BOOL:
            return Schema.create(Schema.Type.BOOLEAN);
        case INT8:
        case INT16:
        case INT32:
            return Schema.create(Schema.Type.INT);
        case INT64:
            return Schema.create(Schema.Type.LONG);
        case FLOAT:
            return Schema.create(Schema.Type.FLOAT);
        case DOUBLE:
            return Schema.create(Schema.Type.DOUBLE);
        case STRING:
            return Schema.create(Schema.Type.STRING);
        case DATA:
            return Schema.createRecord(name, null, NAMESPACE, false, dataFields((ImmutableData) value, name));
        case DATA_ARRAY:
            ImmutableData first = value != null && Array.getLength(value) > 0 ? (ImmutableData) Array.get(value, 0) : null;
            return Schema.createArray(schemaOf(EntryType.DATA, first, name));
        default:
            return Schema.createArray(schemaOf(EntryType.valueOf(type.name().replace("_ARRAY", "")), null, name));
        }
    }

    private static Object toAvro(Object value, Schema schema) {
        if (value == null) {
            return null;
        }
        switch (schema.getType()) {
        case UNION:
            return toAvro(value, schema.getTypes().get(1));
        case INT:
            return ((Number) value).intValue();
        case RECORD:
            return createDataGenericRecord((ImmutableData) value, schema);
        case ARRAY:
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(toAvro(Array.get(value, i), schema.getElementType()));
            }
            return items;
        default:
            return value;
        }
    }

    private ImmutableDataToAvroConverter() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
