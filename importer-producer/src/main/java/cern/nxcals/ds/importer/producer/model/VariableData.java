/*
 * Holds one variable's values together with the deadband settings and the last logged stamp and
 * value that VariableDataFilter starts from. Lombok generates getters and a builder, and setters
 * only for the non-final fields.
 */
package cern.nxcals.ds.importer.producer.model;

import cern.nxcals.ds.importer.common.model.DeadbandType;
import cern.nxcals.ds.importer.common.model.VariableStatus;

import java.time.Instant;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class VariableData {

    /**
     * Equality and hash code depend on variableId alone.
     */
    @EqualsAndHashCode.Include
    private final long variableId;
    @NonNull
    private final String name;
    @NonNull
    private String group;
    @NonNull
    private final VariableStatus status;
    @NonNull
    private final List<VariableValue> values;
    private boolean locked;
    private Instant obsoleteSince;
    private DeadbandType deadbandType;
    /**
     * Boxed, so it may be null, unlike timeDeadband, which defaults to 0.
     */
    private Float valueDeadband;
    private long timeDeadband;
    private Instant lastLoggedStamp;
    private Object lastLoggedValue;
}
