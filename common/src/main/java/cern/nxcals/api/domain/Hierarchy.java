package cern.nxcals.api.domain;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A node of a system's hierarchy tree. The service sets nodePath: the parent's path, a slash and
 * the name ("/a/b"); a node without parent is top level.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class Hierarchy implements Identifiable, Versionable {
    @Builder.Default
    @EqualsAndHashCode.Exclude
    long id = Long.MIN_VALUE;
    @NonNull
    String name;
    String description;
    String nodePath;
    @NonNull
    SystemSpec systemSpec;
    Hierarchy parent;
    @Builder.Default
    @EqualsAndHashCode.Exclude
    long recVersion = Long.MIN_VALUE;
}
