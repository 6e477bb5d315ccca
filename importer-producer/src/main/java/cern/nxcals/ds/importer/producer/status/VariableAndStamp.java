/*
 * Immutable record of a variable id with its latest logged stamp, the aligned stamp used as its
 * checked stamp, and the value as text; Lombok rejects null for the three object fields.
 */
package cern.nxcals.ds.importer.producer.status;

import java.sql.Timestamp;

import lombok.Data;
import lombok.NonNull;

/**
 * Variable and corresponding last logged stamp.
 */
@Data
public final class VariableAndStamp {
    private final long variableId;
    @NonNull
    private final Timestamp lastLoggedStamp;
    @NonNull
    private final Timestamp lastCheckedStamp;
    @NonNull
    private final String lastLoggedValue;
}
