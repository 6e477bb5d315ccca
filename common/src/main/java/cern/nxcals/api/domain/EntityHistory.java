/*
 * Immutable, JSON-mappable period of one entity's partition and schema; equality compares content
 * and validity stamps, not id or recVersion.
 */
package cern.nxcals.api.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The partition and schema an entity had from validFromStamp until validToStamp (null: still
 * valid).
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class EntityHistory implements Identifiable, Versionable {
    @Builder.Default
    @EqualsAndHashCode.Exclude
    long id = Long.MIN_VALUE;
    /**
     * Left out of equals and toString, and its history ignored in JSON, because the entity lists
     * this history back and would recurse.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @JsonIgnoreProperties(value = "entityHistory", allowSetters = true)
    Entity entity;
    Partition partition;
    EntitySchema entitySchema;
    Instant validFromStamp;
    Instant validToStamp;
    @Builder.Default
    @EqualsAndHashCode.Exclude
    long recVersion = Long.MIN_VALUE;
}
