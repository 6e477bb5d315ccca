/*
 * Holds one changelog record that pairs old and new variable, hierarchy and system ids with a
 * creation instant, an operation type and client info. Two builders create it. The public Builder,
 * reached through builder(), always goes through userBuilder and so stamps the id with
 * Long.MIN_VALUE. InnerBuilder, used for Jackson deserialization and returned by toBuilder(),
 * carries an explicit id through innerBuilder to the private constructor. The id is final, but
 * every other field has a public setter, and equals, hashCode and toString read all ten fields
 * through the getters.
 */
package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.time.Instant;

/**
 * Jackson reads JSON through InnerBuilder rather than a constructor, so an id present in the JSON
 * is kept. With the empty prefix, its setter names match the property names directly.
 */
@JsonDeserialize(builder = HierarchyVariablesChangelog.InnerBuilder.class)
public class HierarchyVariablesChangelog implements Identifiable {

    /**
     * The only field without a setter, so a different id needs a fresh InnerBuilder, such as the
     * one toBuilder returns at runtime.
     */
    private final long id;
    /**
     * Boxed Longs, so any of the six id fields can be null; equals treats two nulls as equal, and
     * hashCode counts a null as 43.
     */
    private Long oldVariableId;
    private Long newVariableId;
    private Long oldHierarchyId;
    private Long newHierarchyId;
    private Long oldSystemId;
    private Long newSystemId;
    private Instant createTimeUtc;
    private OperationType opType;
    private String clientInfo;

    /**
     * Gives the id-carrying builder that toBuilder fills; it is private, so outside code reaches
     * an InnerBuilder only through toBuilder or Jackson.
     */
    private static InnerBuilder innerBuilder() {
        return new InnerBuilder();
    }

    /**
     * Reuses the factory name as an overload that builds the instance. InnerBuilder.build calls it
     * with whatever id was set, which is 0 if id(...) was never called, because the builder's long
     * field starts at 0.
     */
    private static HierarchyVariablesChangelog innerBuilder(long id, Long oldVariableId, Long newVariableId,
            Long oldHierarchyId,
            Long newHierarchyId, Long oldSystemId, Long newSystemId, Instant createTimeUtc, OperationType opType,
            String clientInfo) {
        return new HierarchyVariablesChangelog(id, oldVariableId, newVariableId, oldHierarchyId,
                newHierarchyId, oldSystemId, newSystemId, createTimeUtc, opType, clientInfo);
    }

    // Instances built by users have no id yet, marked by Long.MIN_VALUE
    private static HierarchyVariablesChangelog userBuilder(Long oldVariableId, Long newVariableId, Long oldHierarchyId,
            Long newHierarchyId,
            Long oldSystemId, Long newSystemId, Instant createTimeUtc, OperationType opType, String clientInfo) {
        return new HierarchyVariablesChangelog(Long.MIN_VALUE, oldVariableId, newVariableId, oldHierarchyId,
                newHierarchyId, oldSystemId, newSystemId, createTimeUtc, opType, clientInfo);
    }

    /**
     * Copies every field, id included, into an InnerBuilder. The declared return type is Builder,
     * but InnerBuilder overrides each setter and build. Chained calls therefore keep writing its
     * own fields, and build() keeps this id instead of Long.MIN_VALUE.
     */
    public HierarchyVariablesChangelog.Builder toBuilder() {
        return HierarchyVariablesChangelog.innerBuilder()
                .id(id)
                .oldVariableId(oldVariableId)
                .newVariableId(newVariableId)
                .oldHierarchyId(oldHierarchyId)
                .newHierarchyId(newHierarchyId)
                .oldSystemId(oldSystemId)
                .newSystemId(newSystemId)
                .createTimeUtc(createTimeUtc)
                .opType(opType)
                .clientInfo(clientInfo);
    }

    /**
     * Builders made here have no id setter, so their build() gives an id of Long.MIN_VALUE.
     */
    public static HierarchyVariablesChangelog.Builder builder() {
        return new HierarchyVariablesChangelog.Builder();
    }

    /**
     * Stores each argument as given, with no null checks and no copying.
     */
    private HierarchyVariablesChangelog(long id, Long oldVariableId, Long newVariableId, Long oldHierarchyId,
            Long newHierarchyId, Long oldSystemId, Long newSystemId, Instant createTimeUtc, OperationType opType,
            String clientInfo) {
        this.id = id;
        this.oldVariableId = oldVariableId;
        this.newVariableId = newVariableId;
        this.oldHierarchyId = oldHierarchyId;
        this.newHierarchyId = newHierarchyId;
        this.oldSystemId = oldSystemId;
        this.newSystemId = newSystemId;
        this.createTimeUtc = createTimeUtc;
        this.opType = opType;
        this.clientInfo = clientInfo;
    }

    @Override
    public long getId() {
        return id;
    }

    public Long getOldVariableId() {
        return oldVariableId;
    }

    public Long getNewVariableId() {
        return newVariableId;
    }

    public Long getOldHierarchyId() {
        return oldHierarchyId;
    }

    public Long getNewHierarchyId() {
        return newHierarchyId;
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
     * Setters change fields that equals and hashCode read, so an instance mutated while it sits in
     * a hash-based collection will hash differently from when it was added.
     */
    public void setOldVariableId(Long oldVariableId) {
        this.oldVariableId = oldVariableId;
    }

    public void setNewVariableId(Long newVariableId) {
        this.newVariableId = newVariableId;
    }

    public void setOldHierarchyId(Long oldHierarchyId) {
        this.oldHierarchyId = oldHierarchyId;
    }

    public void setNewHierarchyId(Long newHierarchyId) {
        this.newHierarchyId = newHierarchyId;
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

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof HierarchyVariablesChangelog)) {
            return false;
        }
        HierarchyVariablesChangelog other = (HierarchyVariablesChangelog) o;
        // Calls canEqual on the other object, not on this one. A subclass that overrides canEqual
        // to reject this type therefore makes equality fail in both directions, which keeps equals
        // symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        // Ids compare as primitives. Two instances from the public Builder both hold
        // Long.MIN_VALUE and move on to the field checks, but such an instance is not equal to a
        // copy carrying any other id.
        if (getId() != other.getId()) {
            return false;
        }
        Object thisOldVariableId = getOldVariableId();
        Object otherOldVariableId = other.getOldVariableId();
        // The same pattern repeats for each remaining field: null matches only null, and otherwise
        // the value's equals decides.
        if (thisOldVariableId == null ? otherOldVariableId != null : !thisOldVariableId.equals(otherOldVariableId)) {
            return false;
        }
        Object thisNewVariableId = getNewVariableId();
        Object otherNewVariableId = other.getNewVariableId();
        if (thisNewVariableId == null ? otherNewVariableId != null : !thisNewVariableId.equals(otherNewVariableId)) {
            return false;
        }
        Object thisOldHierarchyId = getOldHierarchyId();
        Object otherOldHierarchyId = other.getOldHierarchyId();
        if (thisOldHierarchyId == null ? otherOldHierarchyId != null
                : !thisOldHierarchyId.equals(otherOldHierarchyId)) {
            return false;
        }
        Object thisNewHierarchyId = getNewHierarchyId();
        Object otherNewHierarchyId = other.getNewHierarchyId();
        if (thisNewHierarchyId == null ? otherNewHierarchyId != null
                : !thisNewHierarchyId.equals(otherNewHierarchyId)) {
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
     * Accepts any instance of this class or of a subclass.
     */
    protected boolean canEqual(Object other) {
        return other instanceof HierarchyVariablesChangelog;
    }

    @Override
    public int hashCode() {
        // Starts at 1, then for each field multiplies by 59 and adds that field's hash, using 43
        // for null, so the order of fields changes the result.
        int result = 1;
        long idValue = getId();
        // Folds the 64-bit id into 32 bits. The shift binds tighter than XOR, so this is (id >>>
        // 32) ^ id cast to int. For id 5 the term is 5, giving 59 + 5 = 64. For Long.MIN_VALUE the
        // low half becomes 0x80000000, so the term is -2147483648 and the result is 59 -
        // 2147483648 = -2147483589.
        result = result * 59 + (int) (idValue >>> 32 ^ idValue);
        Object oldVariableIdValue = getOldVariableId();
        result = result * 59 + (oldVariableIdValue == null ? 43 : oldVariableIdValue.hashCode());
        Object newVariableIdValue = getNewVariableId();
        result = result * 59 + (newVariableIdValue == null ? 43 : newVariableIdValue.hashCode());
        Object oldHierarchyIdValue = getOldHierarchyId();
        result = result * 59 + (oldHierarchyIdValue == null ? 43 : oldHierarchyIdValue.hashCode());
        Object newHierarchyIdValue = getNewHierarchyId();
        result = result * 59 + (newHierarchyIdValue == null ? 43 : newHierarchyIdValue.hashCode());
        Object oldSystemIdValue = getOldSystemId();
        result = result * 59 + (oldSystemIdValue == null ? 43 : oldSystemIdValue.hashCode());
        Object newSystemIdValue = getNewSystemId();
        result = result * 59 + (newSystemIdValue == null ? 43 : newSystemIdValue.hashCode());
        Object createTimeUtcValue = getCreateTimeUtc();
        result = result * 59 + (createTimeUtcValue == null ? 43 : createTimeUtcValue.hashCode());
        Object opTypeValue = getOpType();
        result = result * 59 + (opTypeValue == null ? 43 : opTypeValue.hashCode());
        Object clientInfoValue = getClientInfo();
        result = result * 59 + (clientInfoValue == null ? 43 : clientInfoValue.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists all ten fields, so instances not yet given an id show id=-9223372036854775808.
        return "HierarchyVariablesChangelog(id=" + getId() + ", oldVariableId=" + getOldVariableId()
                + ", newVariableId=" + getNewVariableId() + ", oldHierarchyId=" + getOldHierarchyId()
                + ", newHierarchyId=" + getNewHierarchyId() + ", oldSystemId=" + getOldSystemId() + ", newSystemId="
                + getNewSystemId() + ", createTimeUtc=" + getCreateTimeUtc() + ", opType=" + getOpType()
                + ", clientInfo=" + getClientInfo() + ")";
    }

    /**
     * Public builder without an id. Its fields start null and none is required, so build()
     * succeeds even when nothing was set.
     */
    public static class Builder {
        private Long oldVariableId;
        private Long newVariableId;
        private Long oldHierarchyId;
        private Long newHierarchyId;
        private Long oldSystemId;
        private Long newSystemId;
        private Instant createTimeUtc;
        private OperationType opType;
        private String clientInfo;

        /**
         * Package-private, so code outside the package gets a Builder only from builder() or
         * toBuilder().
         */
        Builder() {
        }

        public Builder oldVariableId(Long oldVariableId) {
            this.oldVariableId = oldVariableId;
            return this;
        }

        public Builder newVariableId(Long newVariableId) {
            this.newVariableId = newVariableId;
            return this;
        }

        public Builder oldHierarchyId(Long oldHierarchyId) {
            this.oldHierarchyId = oldHierarchyId;
            return this;
        }

        public Builder newHierarchyId(Long newHierarchyId) {
            this.newHierarchyId = newHierarchyId;
            return this;
        }

        public Builder oldSystemId(Long oldSystemId) {
            this.oldSystemId = oldSystemId;
            return this;
        }

        public Builder newSystemId(Long newSystemId) {
            this.newSystemId = newSystemId;
            return this;
        }

        public Builder createTimeUtc(Instant createTimeUtc) {
            this.createTimeUtc = createTimeUtc;
            return this;
        }

        public Builder opType(OperationType opType) {
            this.opType = opType;
            return this;
        }

        public Builder clientInfo(String clientInfo) {
            this.clientInfo = clientInfo;
            return this;
        }

        /**
         * For builders of this exact class, userBuilder fixes the id at Long.MIN_VALUE;
         * InnerBuilder overrides this method.
         */
        public HierarchyVariablesChangelog build() {
            return HierarchyVariablesChangelog.userBuilder(oldVariableId, newVariableId, oldHierarchyId, newHierarchyId,
                    oldSystemId, newSystemId, createTimeUtc, opType, clientInfo);
        }

        @Override
        public String toString() {
            return "HierarchyVariablesChangelog.Builder(oldVariableId=" + oldVariableId + ", newVariableId="
                    + newVariableId + ", oldHierarchyId=" + oldHierarchyId + ", newHierarchyId=" + newHierarchyId
                    + ", oldSystemId=" + oldSystemId + ", newSystemId=" + newSystemId + ", createTimeUtc="
                    + createTimeUtc + ", opType=" + opType + ", clientInfo=" + clientInfo + ")";
        }
    }

    // Builder that also carries the id; used for deserialization and toBuilder()
    @JsonPOJOBuilder(withPrefix = "")
    public static class InnerBuilder extends Builder {
        /**
         * Stays 0 when the JSON has no id or id(...) is never called.
         */
        private long id;
        /**
         * These fields hide the parent Builder's fields of the same name. Every setter below is
         * overridden to write here, and this build() reads only these, so the parent's copies stay
         * null. A setter added to Builder without a matching override here would write a field
         * this build() never reads.
         */
        private Long oldVariableId;
        private Long newVariableId;
        private Long oldHierarchyId;
        private Long newHierarchyId;
        private Long oldSystemId;
        private Long newSystemId;
        private Instant createTimeUtc;
        private OperationType opType;
        private String clientInfo;

        InnerBuilder() {
        }

        /**
         * Not declared on Builder, so it needs a reference typed as InnerBuilder; the
         * Builder-typed result of toBuilder must be cast before calling it.
         */
        public InnerBuilder id(long id) {
            this.id = id;
            return this;
        }

        @Override
        public InnerBuilder oldVariableId(Long oldVariableId) {
            this.oldVariableId = oldVariableId;
            return this;
        }

        @Override
        public InnerBuilder newVariableId(Long newVariableId) {
            this.newVariableId = newVariableId;
            return this;
        }

        @Override
        public InnerBuilder oldHierarchyId(Long oldHierarchyId) {
            this.oldHierarchyId = oldHierarchyId;
            return this;
        }

        @Override
        public InnerBuilder newHierarchyId(Long newHierarchyId) {
            this.newHierarchyId = newHierarchyId;
            return this;
        }

        @Override
        public InnerBuilder oldSystemId(Long oldSystemId) {
            this.oldSystemId = oldSystemId;
            return this;
        }

        @Override
        public InnerBuilder newSystemId(Long newSystemId) {
            this.newSystemId = newSystemId;
            return this;
        }

        @Override
        public InnerBuilder createTimeUtc(Instant createTimeUtc) {
            this.createTimeUtc = createTimeUtc;
            return this;
        }

        @Override
        public InnerBuilder opType(OperationType opType) {
            this.opType = opType;
            return this;
        }

        @Override
        public InnerBuilder clientInfo(String clientInfo) {
            this.clientInfo = clientInfo;
            return this;
        }

        @Override
        public HierarchyVariablesChangelog build() {
            return HierarchyVariablesChangelog.innerBuilder(id, oldVariableId, newVariableId, oldHierarchyId,
                    newHierarchyId, oldSystemId, newSystemId, createTimeUtc, opType, clientInfo);
        }

        @Override
        public String toString() {
            return "HierarchyVariablesChangelog.InnerBuilder(id=" + id + ", oldVariableId=" + oldVariableId
                    + ", newVariableId=" + newVariableId + ", oldHierarchyId=" + oldHierarchyId + ", newHierarchyId="
                    + newHierarchyId + ", oldSystemId=" + oldSystemId + ", newSystemId=" + newSystemId
                    + ", createTimeUtc=" + createTimeUtc + ", opType=" + opType + ", clientInfo=" + clientInfo + ")";
        }
    }

}
