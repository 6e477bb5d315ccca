package cern.nxcals.api.domain;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A system: its name and the Avro record schemas (as JSON) that define its entity, partition and
 * time keys.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class SystemSpec implements Identifiable, Versionable {
    @Builder.Default
    @EqualsAndHashCode.Exclude
    long id = Long.MIN_VALUE;
    @NonNull
    String name;
    @NonNull
    String entityKeyDefinitions;
    @NonNull
    String partitionKeyDefinitions;
    @NonNull
    String timeKeyDefinitions;
    @Builder.Default
    @EqualsAndHashCode.Exclude
    long recVersion = Long.MIN_VALUE;
}
