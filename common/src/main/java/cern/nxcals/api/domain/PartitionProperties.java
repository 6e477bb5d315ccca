/*
 * Immutable partition settings, built and read from JSON through the builder.
 */
package cern.nxcals.api.domain;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Settings of a partition.
 */
@Value
@Builder
@Jacksonized
public class PartitionProperties {
    boolean updatable;
}
