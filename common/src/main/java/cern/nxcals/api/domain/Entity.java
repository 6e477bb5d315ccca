package cern.nxcals.api.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A thing that sends records in a system, named by its entity key values. Its history, newest first,
 * holds the partition and schema it had over time (each without a link back to the entity).
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class Entity implements Identifiable, Versionable {
    @Builder.Default
    @EqualsAndHashCode.Exclude
    long id = Long.MIN_VALUE;
    @NonNull
    Map<String, Object> entityKeyValues;
    @NonNull
    SystemSpec systemSpec;
    Partition partition;
    @Builder.Default
    @EqualsAndHashCode.Exclude
    @JsonIgnoreProperties(value = "entity", allowSetters = true)
    List<EntityHistory> entityHistory = Collections.emptyList();
    @Builder.Default
    @EqualsAndHashCode.Exclude
    long recVersion = Long.MIN_VALUE;

    /**
     * The newest history entry (the one a find-or-create returns for the record time), or null.
     */
    @JsonIgnore
    public EntityHistory getFirstEntityHistory() {
        return entityHistory == null || entityHistory.isEmpty() ? null : entityHistory.get(0);
    }
}
