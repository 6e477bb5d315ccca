package cern.nxcals.ds.importer.producer.status;

import lombok.Data;
import lombok.NonNull;

/**
 * A variable and the status to store for it.
 */
@Data
public final class VariableAndStatus {
    private final long variableId;
    @NonNull
    private final String status;
}
