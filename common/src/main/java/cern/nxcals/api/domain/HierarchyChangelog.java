/*
 * Holds one record of a change to a hierarchy, pairing the old and new values of its name, parent
 * id and system id with a change time, an operation type and client text. Instances come from two
 * builders that share one set of fields. The public Builder always stamps Long.MIN_VALUE as the
 * id. InnerBuilder extends it and adds an id; Jackson uses it to deserialize JSON, and toBuilder
 * returns it. Only the id is final and every other field has a setter, so a built instance can
 * still change, and equality and hashing cover all eleven fields, the id included.
 */
package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.time.Instant;

/**
 * Jackson builds instances through InnerBuilder rather than the private constructor, so JSON keeps
 * its id instead of getting the Long.MIN_VALUE that the public Builder assigns.
 */
@JsonDeserialize(builder = HierarchyChangelog.InnerBuilder.class)
public class HierarchyChangelog implements Identifiable {
    /**
     * Set only through the constructor and given no setter, unlike every field below.
     */
    private final long id;
    /**
     * Primitive long, so a builder that never sets it yields 0 rather than null.
     */
    private long hierarchyId;
    private String oldHierarchyName;
    private String newHierarchyName;
    /**
     * Boxed ids, so null is a legal value here and is handled by the equality, hash and string
     * methods; the old and new values of each pair may each be null independently.
     */
    private Long oldParentId;
    private Long newParentId;
    private Long oldSystemId;
    private Long newSystemId;
    private Instant createTimeUtc;
    private OperationType opType;
    private String clientInfo;

    /**
     * Starts an empty InnerBuilder; only toBuilder calls it, to seed a copy with this instance's
     * id and fields.
     */
    private static InnerBuilder innerBuilder() {
        return new InnerBuilder();
    }

    /**
     * An empty prefix lets Jackson match each JSON property to the builder method of the same
     * name, such as "hierarchyId" to hierarchyId(long), before calling build().
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class InnerBuilder extends HierarchyChangelog.Builder {
        /**
         * The only state this subclass adds; every other value lives in the inherited Builder
         * fields, which the overrides below write directly because nested classes of one outer
         * class can reach each other's private members.
         */
        private long id;

        InnerBuilder() {
        }

        /**
         * Builder has no such method, so it can be called only while the static type is
         * InnerBuilder, as at the start of the chain in toBuilder.
         */
        public InnerBuilder id(long id) {
            this.id = id;
            return this;
        }

        /**
         * Each override writes the same field as the parent setter but narrows the return type to
         * InnerBuilder, so a chain begun with id(...) keeps that static type through to build().
         */
        @Override
        public InnerBuilder hierarchyId(long hierarchyId) {
            super.hierarchyId = hierarchyId;
            return this;
        }

        @Override
        public InnerBuilder oldHierarchyName(String oldHierarchyName) {
            super.oldHierarchyName = oldHierarchyName;
            return this;
        }

        @Override
        public InnerBuilder newHierarchyName(String newHierarchyName) {
            super.newHierarchyName = newHierarchyName;
            return this;
        }

        @Override
        public InnerBuilder oldParentId(Long oldParentId) {
            super.oldParentId = oldParentId;
            return this;
        }

        @Override
        public InnerBuilder newParentId(Long newParentId) {
            super.newParentId = newParentId;
            return this;
        }

        @Override
        public InnerBuilder oldSystemId(Long oldSystemId) {
            super.oldSystemId = oldSystemId;
            return this;
        }

        @Override
        public InnerBuilder newSystemId(Long newSystemId) {
            super.newSystemId = newSystemId;
            return this;
        }

        @Override
        public InnerBuilder createTimeUtc(Instant createTimeUtc) {
            super.createTimeUtc = createTimeUtc;
            return this;
        }

        @Override
        public InnerBuilder opType(OperationType opType) {
            super.opType = opType;
            return this;
        }

        @Override
        public InnerBuilder clientInfo(String clientInfo) {
            super.clientInfo = clientInfo;
            return this;
        }

        /**
         * Passes the stored id through, unlike Builder.build, which discards it; toBuilder hands
         * this class out typed as Builder, but build() on that result still reaches this override
         * and keeps the original id.
         */
        @Override
        public HierarchyChangelog build() {
            // The argument order must match the factory's parameter list exactly; several
            // neighbours share the type Long or String, so a swap would compile and silently
            // exchange old and new values.
            return HierarchyChangelog.innerBuilder(id, super.hierarchyId, super.oldHierarchyName, super.newHierarchyName,
                    super.oldParentId, super.newParentId, super.oldSystemId, super.newSystemId, super.createTimeUtc,
                    super.opType, super.clientInfo);
        }

        /**
         * Overrides the parent's text to include the id as well.
         */
        @Override
        public String toString() {
            return "HierarchyChangelog.InnerBuilder(id=" + this.id + ", hierarchyId=" + super.hierarchyId + ", oldHierarchyName=" + super.oldHierarchyName + ", newHierarchyName=" + super.newHierarchyName + ", oldParentId=" + super.oldParentId + ", newParentId=" + super.newParentId + ", oldSystemId=" + super.oldSystemId + ", newSystemId=" + super.newSystemId + ", createTimeUtc=" + super.createTimeUtc + ", opType=" + super.opType + ", clientInfo=" + super.clientInfo + ")";
        }
    }

    /**
     * Factory behind InnerBuilder that forwards every value, id included, unchanged to the private
     * constructor.
     */
    private static HierarchyChangelog innerBuilder(long id, long hierarchyId, String oldHierarchyName, String newHierarchyName, Long oldParentId, Long newParentId, Long oldSystemId, Long newSystemId, Instant createTimeUtc, OperationType opType, String clientInfo) {
        return new HierarchyChangelog(id, hierarchyId, oldHierarchyName, newHierarchyName, oldParentId, newParentId,
                oldSystemId, newSystemId, createTimeUtc, opType, clientInfo);
    }

    // Instances built by users get Long.MIN_VALUE as a placeholder id
    private static HierarchyChangelog userBuilder(long hierarchyId, String oldHierarchyName, String newHierarchyName, Long oldParentId, Long newParentId, Long oldSystemId, Long newSystemId, Instant createTimeUtc, OperationType opType, String clientInfo) {
        // Because every user-built instance gets this same id, two such instances are equal when
        // their other ten fields match, but never equal one carrying a different id.
        return new HierarchyChangelog(Long.MIN_VALUE, hierarchyId, oldHierarchyName, newHierarchyName, oldParentId, newParentId,
                oldSystemId, newSystemId, createTimeUtc, opType, clientInfo);
    }

    /**
     * Copies every field, including the id, into a fresh InnerBuilder. The declared return type is
     * Builder, yet calls on it still reach the InnerBuilder overrides, so
     * toBuilder().clientInfo("x").build() yields a copy with the same id where only clientInfo
     * differs.
     */
    public HierarchyChangelog.Builder toBuilder() {
        return innerBuilder().id(this.id).hierarchyId(this.hierarchyId)
                .oldHierarchyName(this.oldHierarchyName).newHierarchyName(this.newHierarchyName)
                .oldParentId(this.oldParentId).newParentId(this.newParentId).oldSystemId(this.oldSystemId)
                .newSystemId(this.newSystemId).createTimeUtc(this.createTimeUtc).opType(this.opType)
                .clientInfo(this.clientInfo);
    }

    /**
     * Entry point for callers creating new records; this builder offers no id method, and its
     * build() always assigns the placeholder id.
     */
    public static HierarchyChangelog.Builder builder() {
        return new HierarchyChangelog.Builder();
    }

    @Override
    public long getId() {
        return id;
    }

    public long getHierarchyId() {
        return hierarchyId;
    }

    public String getOldHierarchyName() {
        return oldHierarchyName;
    }

    public String getNewHierarchyName() {
        return newHierarchyName;
    }

    public Long getOldParentId() {
        return oldParentId;
    }

    public Long getNewParentId() {
        return newParentId;
    }

    public Long getOldSystemId() {
        return oldSystemId;
    }

    public Long getNewSystemId() {
        return newSystemId;
    }

    public Instant getCreateTimeUtc() {
        return createTimeUtc;
    }

    public OperationType getOpType() {
        return opType;
    }

    public String getClientInfo() {
        return clientInfo;
    }

    /**
     * Setters change fields that equals and hashCode read, so changing an instance while it sits
     * in a HashSet or serves as a HashMap key leaves it filed under its old hash, and lookups can
     * miss it.
     */
    public void setHierarchyId(long hierarchyId) {
        this.hierarchyId = hierarchyId;
    }

    public void setOldHierarchyName(String oldHierarchyName) {
        this.oldHierarchyName = oldHierarchyName;
    }

    public void setNewHierarchyName(String newHierarchyName) {
        this.newHierarchyName = newHierarchyName;
    }

    public void setOldParentId(Long oldParentId) {
        this.oldParentId = oldParentId;
    }

    public void setNewParentId(Long newParentId) {
        this.newParentId = newParentId;
    }

    public void setOldSystemId(Long oldSystemId) {
        this.oldSystemId = oldSystemId;
    }

    public void setNewSystemId(Long newSystemId) {
        this.newSystemId = newSystemId;
    }

    public void setCreateTimeUtc(Instant createTimeUtc) {
        this.createTimeUtc = createTimeUtc;
    }

    public void setOpType(OperationType opType) {
        this.opType = opType;
    }

    public void setClientInfo(String clientInfo) {
        this.clientInfo = clientInfo;
    }

    /**
     * Compares the id and then every other field; two records that describe the same change but
     * were built through different builders can differ by id alone and are then not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof HierarchyChangelog)) {
            return false;
        }
        HierarchyChangelog other = (HierarchyChangelog) o;
        // Asks the other object whether it accepts this one, so a subclass that overrides canEqual
        // to narrow the type can refuse the match and keep equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        if (getId() != other.getId()) {
            return false;
        }
        if (getHierarchyId() != other.getHierarchyId()) {
            return false;
        }
        Object thisOldHierarchyName = getOldHierarchyName();
        Object otherOldHierarchyName = other.getOldHierarchyName();
        // Null-safe comparison used for every reference field: two nulls match, a null never
        // matches a non-null, and otherwise the value's own equals decides.
        if (thisOldHierarchyName == null ? otherOldHierarchyName != null
                : !thisOldHierarchyName.equals(otherOldHierarchyName)) {
            return false;
        }
        Object thisNewHierarchyName = getNewHierarchyName();
        Object otherNewHierarchyName = other.getNewHierarchyName();
        if (thisNewHierarchyName == null ? otherNewHierarchyName != null
                : !thisNewHierarchyName.equals(otherNewHierarchyName)) {
            return false;
        }
        Object thisOldParentId = getOldParentId();
        Object otherOldParentId = other.getOldParentId();
        if (thisOldParentId == null ? otherOldParentId != null : !thisOldParentId.equals(otherOldParentId)) {
            return false;
        }
        Object thisNewParentId = getNewParentId();
        Object otherNewParentId = other.getNewParentId();
        if (thisNewParentId == null ? otherNewParentId != null : !thisNewParentId.equals(otherNewParentId)) {
            return false;
        }
        Object thisOldSystemId = getOldSystemId();
        Object otherOldSystemId = other.getOldSystemId();
        if (thisOldSystemId == null ? otherOldSystemId != null : !thisOldSystemId.equals(otherOldSystemId)) {
            return false;
        }
        Object thisNewSystemId = getNewSystemId();
        Object otherNewSystemId = other.getNewSystemId();
        if (thisNewSystemId == null ? otherNewSystemId != null : !thisNewSystemId.equals(otherNewSystemId)) {
            return false;
        }
        Object thisCreateTimeUtc = getCreateTimeUtc();
        Object otherCreateTimeUtc = other.getCreateTimeUtc();
        if (thisCreateTimeUtc == null ? otherCreateTimeUtc != null : !thisCreateTimeUtc.equals(otherCreateTimeUtc)) {
            return false;
        }
        Object thisOpType = getOpType();
        Object otherOpType = other.getOpType();
        if (thisOpType == null ? otherOpType != null : !thisOpType.equals(otherOpType)) {
            return false;
        }
        Object thisClientInfo = getClientInfo();
        Object otherClientInfo = other.getClientInfo();
        if (thisClientInfo == null ? otherClientInfo != null : !thisClientInfo.equals(otherClientInfo)) {
            return false;
        }
        return true;
    }

    /**
     * Protected so subclasses that add state can override it; this class accepts any
     * HierarchyChangelog, subclasses included.
     */
    protected boolean canEqual(Object other) {
        return other instanceof HierarchyChangelog;
    }

    /**
     * Mixes each field into result as result * 59 + fieldHash, in the same field order as equals,
     * so equal instances always get equal hashes.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        long idValue = getId();
        // Folds the 64-bit value into 32 bits by XORing its high half onto its low half; for id 1
        // that gives 1, so result becomes 1 * 59 + 1 = 60.
        result = result * PRIME + (int) (idValue >>> 32 ^ idValue);
        long hierarchyIdValue = getHierarchyId();
        result = result * PRIME + (int) (hierarchyIdValue >>> 32 ^ hierarchyIdValue);
        Object oldHierarchyNameValue = getOldHierarchyName();
        // A null field adds the fixed value 43 instead of calling hashCode on it.
        result = result * PRIME + (oldHierarchyNameValue == null ? 43 : oldHierarchyNameValue.hashCode());
        Object newHierarchyNameValue = getNewHierarchyName();
        result = result * PRIME + (newHierarchyNameValue == null ? 43 : newHierarchyNameValue.hashCode());
        Object oldParentIdValue = getOldParentId();
        result = result * PRIME + (oldParentIdValue == null ? 43 : oldParentIdValue.hashCode());
        Object newParentIdValue = getNewParentId();
        result = result * PRIME + (newParentIdValue == null ? 43 : newParentIdValue.hashCode());
        Object oldSystemIdValue = getOldSystemId();
        result = result * PRIME + (oldSystemIdValue == null ? 43 : oldSystemIdValue.hashCode());
        Object newSystemIdValue = getNewSystemId();
        result = result * PRIME + (newSystemIdValue == null ? 43 : newSystemIdValue.hashCode());
        Object createTimeUtcValue = getCreateTimeUtc();
        result = result * PRIME + (createTimeUtcValue == null ? 43 : createTimeUtcValue.hashCode());
        Object opTypeValue = getOpType();
        result = result * PRIME + (opTypeValue == null ? 43 : opTypeValue.hashCode());
        Object clientInfoValue = getClientInfo();
        result = result * PRIME + (clientInfoValue == null ? 43 : clientInfoValue.hashCode());
        return result;
    }

    /**
     * Lists all eleven fields in declaration order, printing null for reference fields that are
     * unset.
     */
    @Override
    public String toString() {
        return "HierarchyChangelog(id=" + getId() + ", hierarchyId=" + getHierarchyId() + ", oldHierarchyName=" + getOldHierarchyName() + ", newHierarchyName=" + getNewHierarchyName() + ", oldParentId=" + getOldParentId() + ", newParentId=" + getNewParentId() + ", oldSystemId=" + getOldSystemId() + ", newSystemId=" + getNewSystemId() + ", createTimeUtc=" + getCreateTimeUtc() + ", opType=" + getOpType() + ", clientInfo=" + getClientInfo() + ")";
    }

    /**
     * Private, so instances can be made only through the two static factories behind the builders;
     * it copies values without checks, so nulls and the placeholder id pass through as given.
     */
    private HierarchyChangelog(long id, long hierarchyId, String oldHierarchyName, String newHierarchyName,
            Long oldParentId, Long newParentId, Long oldSystemId, Long newSystemId, Instant createTimeUtc,
            OperationType opType, String clientInfo) {
        this.id = id;
        this.hierarchyId = hierarchyId;
        this.oldHierarchyName = oldHierarchyName;
        this.newHierarchyName = newHierarchyName;
        this.oldParentId = oldParentId;
        this.newParentId = newParentId;
        this.oldSystemId = oldSystemId;
        this.newSystemId = newSystemId;
        this.createTimeUtc = createTimeUtc;
        this.opType = opType;
        this.clientInfo = clientInfo;
    }

    /**
     * Public builder for new records that holds every field except the id. Each setter returns
     * this so calls chain in any order, and a later call for the same field overwrites an earlier
     * one.
     */
    public static class Builder {
        /**
         * Stays 0 if hierarchyId is never called, while the reference fields stay null; build()
         * checks neither.
         */
        private long hierarchyId;
        private String oldHierarchyName;
        private String newHierarchyName;
        private Long oldParentId;
        private Long newParentId;
        private Long oldSystemId;
        private Long newSystemId;
        private Instant createTimeUtc;
        private OperationType opType;
        private String clientInfo;

        /**
         * Package-private, so code outside this package obtains a builder through builder() or
         * toBuilder().
         */
        Builder() {
        }

        public HierarchyChangelog.Builder hierarchyId(long hierarchyId) {
            this.hierarchyId = hierarchyId;
            return this;
        }

        public HierarchyChangelog.Builder oldHierarchyName(String oldHierarchyName) {
            this.oldHierarchyName = oldHierarchyName;
            return this;
        }

        public HierarchyChangelog.Builder newHierarchyName(String newHierarchyName) {
            this.newHierarchyName = newHierarchyName;
            return this;
        }

        public HierarchyChangelog.Builder oldParentId(Long oldParentId) {
            this.oldParentId = oldParentId;
            return this;
        }

        public HierarchyChangelog.Builder newParentId(Long newParentId) {
            this.newParentId = newParentId;
            return this;
        }

        public HierarchyChangelog.Builder oldSystemId(Long oldSystemId) {
            this.oldSystemId = oldSystemId;
            return this;
        }

        public HierarchyChangelog.Builder newSystemId(Long newSystemId) {
            this.newSystemId = newSystemId;
            return this;
        }

        public HierarchyChangelog.Builder createTimeUtc(Instant createTimeUtc) {
            this.createTimeUtc = createTimeUtc;
            return this;
        }

        public HierarchyChangelog.Builder opType(OperationType opType) {
            this.opType = opType;
            return this;
        }

        public HierarchyChangelog.Builder clientInfo(String clientInfo) {
            this.clientInfo = clientInfo;
            return this;
        }

        /**
         * Hands the values to userBuilder, which assigns the placeholder id; InnerBuilder
         * overrides this method to keep its own id instead.
         */
        public HierarchyChangelog build() {
            return HierarchyChangelog.userBuilder(hierarchyId, oldHierarchyName, newHierarchyName, oldParentId, newParentId, oldSystemId, newSystemId, createTimeUtc, opType, clientInfo);
        }

        /**
         * Leaves out the id, since this class holds none.
         */
        @Override
        public String toString() {
            return "HierarchyChangelog.Builder(hierarchyId=" + this.hierarchyId + ", oldHierarchyName=" + this.oldHierarchyName + ", newHierarchyName=" + this.newHierarchyName + ", oldParentId=" + this.oldParentId + ", newParentId=" + this.newParentId + ", oldSystemId=" + this.oldSystemId + ", newSystemId=" + this.newSystemId + ", createTimeUtc=" + this.createTimeUtc + ", opType=" + this.opType + ", clientInfo=" + this.clientInfo + ")";
        }
    }
}
