package cern.nxcals.ds.importer.producer.model;

import java.time.Instant;

import lombok.Data;
import lombok.NonNull;

/**
 * One value of a variable at its stamp. The value may be null.
 */
@Data
public class VariableValue {
    private final Object value;
    @NonNull
    private final Instant stamp;
}
