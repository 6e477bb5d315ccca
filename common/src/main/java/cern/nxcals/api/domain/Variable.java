/*
 * Immutable variable built through the builder class Builder, which Jackson also uses; id and
 * recVersion default to Long.MIN_VALUE and stay out of equality.
 */
package cern.nxcals.api.domain;

import java.util.Collections;
import java.util.SortedSet;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A named signal of a system, bound over time to entity fields by its configs.
 */
@Value
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
@Jacksonized
public class Variable implements Identifiable, Versionable {
    @lombok.Builder.Default
    @EqualsAndHashCode.Exclude
    long id = Long.MIN_VALUE;
    @NonNull
    String variableName;
    @NonNull
    SystemSpec systemSpec;
    String description;
    String unit;
    VariableDeclaredType declaredType;
    /**
     * Kept sorted by VariableConfig's order (start, entity, field, end); defaults to an empty set
     * and, unlike id, counts in equals.
     */
    @lombok.Builder.Default
    SortedSet<VariableConfig> configs = Collections.emptySortedSet();
    @lombok.Builder.Default
    @EqualsAndHashCode.Exclude
    long recVersion = Long.MIN_VALUE;
}
