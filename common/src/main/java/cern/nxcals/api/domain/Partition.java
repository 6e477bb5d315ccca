/*
 * Describes a partition as a map of key values tied to a SystemSpec, with optional properties, an
 * id and a record version. The public Builder gives id and recVersion both Long.MIN_VALUE.
 * InnerBuilder, used by Jackson and by toBuilder(), keeps the given id and version. Both paths
 * copy the key map into an unmodifiable HashMap before the private constructor checks systemSpec
 * for null. All fields are final, and equality looks at the key map and the system only.
 */
package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;

@JsonDeserialize(builder = Partition.InnerBuilder.class)
public class Partition implements Identifiable, Versionable {

    private final long id;
    @NonNull
    private final Map<String, Object> keyValues;
    @NonNull
    private final SystemSpec systemSpec;
    /**
     * May be null; neither the constructor nor the builders check it.
     */
    private final PartitionProperties properties;
    /**
     * Long.MIN_VALUE for user-built instances; otherwise the value InnerBuilder received, which is
     * 0 if it was never set.
     */
    private final long recVersion;

    private static InnerBuilder innerBuilder() {
        return new InnerBuilder();
    }

    /**
     * InnerBuilder.keyValues does no null check, so a null map reaches immutable and fails with a
     * NullPointerException from the HashMap copy rather than with the constructor's message.
     */
    private static Partition innerBuilder(long id, Map<String, Object> keyValues, SystemSpec systemSpec, PartitionProperties properties, long recVersion) {
        return new Partition(id, immutable(keyValues), systemSpec, properties, recVersion);
    }

    // Instances built by users have no id and version yet, marked by Long.MIN_VALUE
    private static Partition userBuilder(@NonNull Map<String, Object> keyValues, SystemSpec systemSpec, PartitionProperties properties) {
        // Checked before immutable, so a null map fails with this message instead of failing
        // inside the HashMap copy.
        if (keyValues == null) {
            throw new NullPointerException("keyValues is marked non-null but is null");
        }
        return new Partition(Long.MIN_VALUE, immutable(keyValues), systemSpec, properties, Long.MIN_VALUE);
    }

    /**
     * Copies first and then wraps, so the result no longer depends on the caller's map, whereas a
     * wrapper alone would show its later changes; the caller's iteration order is not kept.
     */
    private static <K,V> Map<K,V> immutable(Map<K,V> in){
        return Collections.unmodifiableMap(new HashMap<>(in));
    }

    /**
     * Returns an InnerBuilder typed as Builder. Because it overrides build, calling build() on the
     * result keeps id and recVersion, and copies the key map again.
     */
    public Builder toBuilder(){
        return Partition.innerBuilder()
                .id(id)
                .keyValues(keyValues)
                .systemSpec(systemSpec)
                .properties(properties)
                .recVersion(recVersion);
    }

    public static Builder builder(){
        return new Builder();
    }

    private Partition(long id, @NonNull Map<String, Object> keyValues, @NonNull SystemSpec systemSpec,
            PartitionProperties properties, long recVersion) {
        if (keyValues == null) {
            throw new NullPointerException("keyValues is marked non-null but is null");
        }
        // A Builder whose systemSpec was never set fails here, at build(), not when a setter runs.
        if (systemSpec == null) {
            throw new NullPointerException("systemSpec is marked non-null but is null");
        }
        this.id = id;
        this.keyValues = keyValues;
        this.systemSpec = systemSpec;
        this.properties = properties;
        this.recVersion = recVersion;
    }

    @Override
    public long getId() {
        return id;
    }

    @NonNull
    public Map<String, Object> getKeyValues() {
        return keyValues;
    }

    @NonNull
    public SystemSpec getSystemSpec() {
        return systemSpec;
    }

    public PartitionProperties getProperties() {
        return properties;
    }

    @Override
    public long getRecVersion() {
        return recVersion;
    }

    @Override
    public String toString() {
        return "Partition(id=" + getId() + ", keyValues=" + getKeyValues() + ", systemSpec=" + getSystemSpec()
                + ", properties=" + getProperties() + ", recVersion=" + getRecVersion() + ")";
    }

    // Equality is based on keyValues and systemSpec only
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Partition)) {
            return false;
        }
        Partition other = (Partition) o;
        if (!other.canEqual(this)) {
            return false;
        }
        // Map equality compares contents, so two partitions with key values {"device": "A"} under
        // equal SystemSpecs are equal even if their ids, properties or recVersions differ.
        Object thisKeyValues = getKeyValues();
        Object otherKeyValues = other.getKeyValues();
        if (thisKeyValues == null ? otherKeyValues != null : !thisKeyValues.equals(otherKeyValues)) {
            return false;
        }
        Object thisSystemSpec = getSystemSpec();
        Object otherSystemSpec = other.getSystemSpec();
        if (thisSystemSpec == null ? otherSystemSpec != null : !thisSystemSpec.equals(otherSystemSpec)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof Partition;
    }

    @Override
    public int hashCode() {
        // Uses the same 59 and 43 scheme as HierarchyVariablesChangelog, but only over keyValues
        // and systemSpec, matching equals so that equal partitions hash alike.
        int result = 1;
        Object keyValuesValue = getKeyValues();
        result = result * 59 + (keyValuesValue == null ? 43 : keyValuesValue.hashCode());
        Object systemSpecValue = getSystemSpec();
        result = result * 59 + (systemSpecValue == null ? 43 : systemSpecValue.hashCode());
        return result;
    }

    public static class Builder {
        private Map<String, Object> keyValues;
        private SystemSpec systemSpec;
        private PartitionProperties properties;

        Builder() {
        }

        /**
         * Fails at once on a null map, while systemSpec and properties accept null here.
         */
        public Builder keyValues(@NonNull Map<String, Object> keyValues) {
            if (keyValues == null) {
                throw new NullPointerException("keyValues is marked non-null but is null");
            }
            this.keyValues = keyValues;
            return this;
        }

        public Builder systemSpec(SystemSpec systemSpec) {
            this.systemSpec = systemSpec;
            return this;
        }

        public Builder properties(PartitionProperties properties) {
            this.properties = properties;
            return this;
        }

        /**
         * The map is copied during build, so changes made after this call to the map passed in do
         * not reach the partition.
         */
        public Partition build() {
            return Partition.userBuilder(keyValues, systemSpec, properties);
        }

        @Override
        public String toString() {
            return "Partition.Builder(keyValues=" + keyValues + ", systemSpec=" + systemSpec + ", properties="
                    + properties + ")";
        }
    }

    // Builder that also carries id and recVersion; used for deserialization and toBuilder()
    @JsonPOJOBuilder(withPrefix = "")
    public static class InnerBuilder extends Builder{
        /**
         * These fields hide the parent's fields of the same name. Each override below writes
         * these, and this build() reads only these.
         */
        private long id;
        private Map<String, Object> keyValues;
        private SystemSpec systemSpec;
        private PartitionProperties properties;
        private long recVersion;

        InnerBuilder() {
        }

        public InnerBuilder id(long id) {
            this.id = id;
            return this;
        }

        @Override
        public InnerBuilder keyValues(Map<String, Object> keyValues) {
            this.keyValues = keyValues;
            return this;
        }

        @Override
        public InnerBuilder systemSpec(SystemSpec systemSpec) {
            this.systemSpec = systemSpec;
            return this;
        }

        @Override
        public InnerBuilder properties(PartitionProperties properties) {
            this.properties = properties;
            return this;
        }

        public InnerBuilder recVersion(long recVersion) {
            this.recVersion = recVersion;
            return this;
        }

        @Override
        public Partition build() {
            // id and recVersion pass through as 0 when never set.
            return Partition.innerBuilder(id, keyValues, systemSpec, properties, recVersion);
        }

        @Override
        public String toString() {
            return "Partition.InnerBuilder(id=" + id + ", keyValues=" + keyValues + ", systemSpec=" + systemSpec
                    + ", properties=" + properties + ", recVersion=" + recVersion + ")";
        }
    }

}
