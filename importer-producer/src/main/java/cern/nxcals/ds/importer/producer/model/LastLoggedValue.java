package cern.nxcals.ds.importer.producer.model;

import lombok.Data;
import lombok.NonNull;

/**
 * The latest published value of a variable.
 */
@Data
public class LastLoggedValue {
    private final long variableId;
    @NonNull
    private final VariableValue value;
}
