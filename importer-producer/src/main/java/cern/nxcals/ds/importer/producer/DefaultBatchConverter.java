package cern.nxcals.ds.importer.producer;

import cern.cmw.datax.EntryType;
import cern.cmw.datax.ImmutableData;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.model.VariableValue;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

/**
 * Turns a variable's values into records: the variable name as entity key, the variable's group
 * under the given field name (the partition), the stamp in nanoseconds and the value.
 */
@RequiredArgsConstructor
public class DefaultBatchConverter {
    public static final String VARIABLE_NAME = "variable_name";
    public static final String TIMESTAMP = "timestamp";
    public static final String VALUE = "value";

    private final String groupFieldName;

    public List<ImmutableData> convert(VariableData variableData) {
        return variableData.getValues().stream().map(v -> toRecord(variableData, v)).collect(Collectors.toList());
    }

    private ImmutableData toRecord(VariableData variableData, VariableValue value) {
        Instant stamp = value.getStamp();
        // A null value is kept as a null double
        EntryType type = value.getValue() == null ? EntryType.DOUBLE : EntryType.forValue(value.getValue());
        return ImmutableData.builder()
                .add(VARIABLE_NAME, variableData.getName())
                .add(groupFieldName, variableData.getGroup())
                .add(TIMESTAMP, TimeUnit.SECONDS.toNanos(stamp.getEpochSecond()) + stamp.getNano())
                .add(VALUE, type, value.getValue())
                .build();
    }
}
