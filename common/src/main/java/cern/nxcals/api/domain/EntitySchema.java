package cern.nxcals.api.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.apache.avro.Schema;

/**
 * The Avro record schema (as JSON) of an entity's records over some time.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class EntitySchema implements Identifiable, Versionable {
    @Builder.Default
    @EqualsAndHashCode.Exclude
    long id = Long.MIN_VALUE;
    @NonNull
    String schemaJson;
    @Builder.Default
    @EqualsAndHashCode.Exclude
    long recVersion = Long.MIN_VALUE;

    /**
     * The schema parsed from its JSON; each call parses again.
     */
    @JsonIgnore
    public Schema getSchema() {
        return new Schema.Parser().parse(schemaJson);
    }
}
