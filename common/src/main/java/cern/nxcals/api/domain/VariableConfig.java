package cern.nxcals.api.domain;

import java.time.Instant;
import java.util.Comparator;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Binds a variable, from validFromStamp until validToStamp (null: open), to an entity and one of
 * its record fields (fieldName null: the whole record). Ordered by start, then entity, then field.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class VariableConfig implements Identifiable, Versionable, Comparable<VariableConfig> {
    private static final Comparator<VariableConfig> ORDER = Comparator
            .comparing(VariableConfig::getValidFromStamp, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparingLong(VariableConfig::getEntityId)
            .thenComparing(VariableConfig::getFieldName, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(VariableConfig::getValidToStamp, Comparator.nullsLast(Comparator.naturalOrder()));

    @Builder.Default
    @EqualsAndHashCode.Exclude
    long id = Long.MIN_VALUE;
    long entityId;
    String fieldName;
    Instant validFromStamp;
    Instant validToStamp;
    @Builder.Default
    @EqualsAndHashCode.Exclude
    long recVersion = Long.MIN_VALUE;

    @Override
    public int compareTo(VariableConfig other) {
        return ORDER.compare(this, other);
    }
}
