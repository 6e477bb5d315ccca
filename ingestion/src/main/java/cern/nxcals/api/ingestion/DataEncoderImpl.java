package cern.nxcals.api.ingestion;

import cern.cmw.datax.ImmutableData;
import cern.cmw.datax.ImmutableEntry;
import cern.nxcals.api.converters.ImmutableDataToAvroConverter;
import cern.nxcals.api.domain.KeyValues;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.common.avro.DataEncoder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.avro.Schema;

/**
 * Encodes a record by its system's key definitions (Avro record schemas as JSON): the entity and
 * partition key values are the record's values of the fields those schemas name, the timestamp is the
 * value of the time key's field, and the schema key is the record's own Avro schema as JSON.
 */
class DataEncoderImpl implements DataEncoder<KeyValues, KeyValues, String, Long> {
    private final List<String> entityKeyFields;
    private final List<String> partitionKeyFields;
    private final String timeKeyField;

    DataEncoderImpl(SystemSpec system) {
        this.entityKeyFields = fieldNames(system.getEntityKeyDefinitions());
        this.partitionKeyFields = fieldNames(system.getPartitionKeyDefinitions());
        this.timeKeyField = fieldNames(system.getTimeKeyDefinitions()).get(0);
    }

    @Override
    public KeyValues encodeEntityKeyValues(ImmutableData data) {
        return keyValues(data, entityKeyFields);
    }

    @Override
    public KeyValues encodePartitionKeyValues(ImmutableData data) {
        return keyValues(data, partitionKeyFields);
    }

    @Override
    public String encodeRecordFieldDefinitions(ImmutableData data) {
        return ImmutableDataToAvroConverter.createSchema(data).toString();
    }

    /**
     * The time key's value as a long, or null when the record has none.
     */
    @Override
    public Long encodeTimeKeyValues(ImmutableData data) {
        ImmutableEntry entry = data.getEntry(timeKeyField);
        return entry == null || entry.get() == null ? null : ((Number) entry.get()).longValue();
    }

    private static KeyValues keyValues(ImmutableData data, List<String> fields) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String field : fields) {
            ImmutableEntry entry = data.getEntry(field);
            if (entry == null) {
                throw new IllegalRecordRuntimeException("Missing key field " + field + " in record " + data.toString(10));
            }
            values.put(field, entry.get());
        }
        return new KeyValues(values);
    }

    private static List<String> fieldNames(String definitions) {
        return new Schema.Parser().parse(definitions).getFields().stream().map(Schema.Field::name)
                .collect(Collectors.toList());
    }
}
