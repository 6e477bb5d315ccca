package cern.nxcals.api.domain;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A named collection of variables and entities of a system, each kept under a string key.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class Group implements Identifiable, Versionable {
    @Builder.Default
    @EqualsAndHashCode.Exclude
    long id = Long.MIN_VALUE;
    @NonNull
    String name;
    String description;
    @NonNull
    SystemSpec systemSpec;
    @Builder.Default
    @EqualsAndHashCode.Exclude
    long recVersion = Long.MIN_VALUE;
}
