/*
 * Captures a summary of one published batch when it is constructed. The summary holds the batch's
 * identity (group, table, from and until instants), its timing figures, per-variable audit
 * records, the newest logged value of each variable and the variables that arrived with NEW
 * status. The constructor builds the audit data through the first/last-value helpers, then walks
 * the batch data again in init to fill the two mutable collections. Equality uses only the four
 * identity fields and ordering uses only until, so two summaries of the same batch window count as
 * duplicates in sets.
 */
package cern.nxcals.ds.importer.producer.status;

import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.model.LastLoggedValue;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.model.VariableValue;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import org.springframework.util.CollectionUtils;

/**
 * Published batch metadata information.
 */
@Getter
@ToString
@EqualsAndHashCode(of = { "groupId", "dataTableName", "from", "until" })
public class BatchInfo implements Comparable<BatchInfo> {
    private final int groupId;
    private final String dataTableName;
    private final Instant from;
    private final Instant until;
    // Holds one entry per distinct variable id that has at least one value; repeated entries for
    // the same id are folded together by mergeAuditData.
    private final Collection<AuditData> auditData;
    // Counts the VariableData entries in the batch, not the individual values inside them.
    private final int dataSize;
    // Query duration in seconds with millisecond precision, e.g. 1500 ms gives 1.5.
    private final double queryTimeSec;
    private final double logTimeSec;
    // Keyed by variable id; holds the value with the latest stamp seen across all entries for that
    // id in this batch.
    private final Map<Long, LastLoggedValue> lastLoggedValues = new HashMap<>();
    // Filled only for variables whose status is NEW, and each one is recorded under the
    // REGISTERED_ENTITY status name.
    private final Set<VariableAndStatus> registeredEntities = new HashSet<>();

    public BatchInfo(BatchDAO.Batch batch) {
        this.groupId = batch.getMetadata().getGroupId();
        this.dataTableName = batch.getMetadata().getDataTableName();
        this.from = batch.getFrom();
        this.until = batch.getPublicationTime().getUntil();
        // Audit data is built before init runs; it depends only on the batch, not on the
        // collections that init fills.
        this.auditData = createAuditData(batch);
        this.dataSize = batch.getBatchData().getData().size();
        this.queryTimeSec = batch.getQueryTime().toMillis() / 1000.0;
        // Elapsed logging time from the difference of epoch milliseconds, e.g. a start of 10000 ms
        // and an end of 12250 ms give 2.25 s.
        this.logTimeSec = (batch.getLogEndTime().toEpochMilli() - batch.getLogStartTime().toEpochMilli()) / 1000.0;
        init(batch);
    }

    private void init(BatchDAO.Batch batch) {
        for (VariableData varData : batch.getBatchData().getData()) {
            addRegisteredEntity(varData);
            addLatestLoggedData(varData);
        }
    }

    private void addRegisteredEntity(VariableData varData) {
        if (varData.getStatus() == VariableStatus.NEW) {
            this.registeredEntities.add(new VariableAndStatus(varData.getVariableId(), VariableStatus.REGISTERED_ENTITY.name()));
        }
    }

    private void addLatestLoggedData(VariableData varData) {
        VariableValue last = getLastVariableValueOf(varData);
        if (last != null) {
            // When the same variable id appears in several entries, the merge keeps the newer
            // stamp; on equal stamps the value already stored wins because isAfter is strict.
            this.lastLoggedValues.merge(varData.getVariableId(), new LastLoggedValue(varData.getVariableId(), last),
                    (o, n) -> n.getValue().getStamp().isAfter(o.getValue().getStamp()) ? n : o);
        }
    }

    /**
     * Take the last variable value for the specified variable.
     *
     * @return last variable value
     */
    private VariableValue getLastVariableValueOf(VariableData varData) {
        return getVariableValueOf(varData, (v, last) -> v.getStamp().isAfter(last.getStamp()));
    }

    /**
     * Take the first variable value for the specified variable.
     */
    private VariableValue getFirstVariableValueOf(VariableData varData) {
        return getVariableValueOf(varData, (v, last) -> v.getStamp().isBefore(last.getStamp()));
    }

    /**
     * Take the variable value according to the specifed predicate.
     */
    private VariableValue getVariableValueOf(VariableData varData, BiPredicate<VariableValue, VariableValue> predicate) {
        // Stays null when the variable has no values, so callers either check for null or skip
        // empty variables first.
        VariableValue last = null;
        for (VariableValue v : varData.getValues()) {
            if (last == null) { // take the first value as the last one
                last = v;
                continue;
            }
            // Because the comparison is strict, among values with equal stamps the one met first
            // in iteration order is kept.
            if (predicate.test(v, last)) { // check if the value is newer/older than the current last one
                last = v; // and replace
            }
        }
        return last;
    }

    private Collection<AuditData> createAuditData(BatchDAO.Batch batch) {
        // Spring's CollectionUtils.isEmpty treats null and empty alike, so both give an empty
        // list.
        if (CollectionUtils.isEmpty(batch.getBatchData().getData())) {
            return Collections.emptyList();
        }

        Map<Long, AuditData> auditDataByVariableId = new HashMap<>();
        for (VariableData vd : batch.getBatchData().getData()) {
            // A variable with no values has no stamps to audit.
            if (vd.getValues().isEmpty()) {
                continue;
            }
            // Constructor argument order: earliest value stamp as firstChecked, latest value stamp
            // as lastLogged, publication until as lastChecked, and the value count as noRecords.
            AuditData audit = new AuditData(
                    vd.getVariableId(),
                    Timestamp.from(getFirstVariableValueOf(vd).getStamp()),
                    Timestamp.from(getLastVariableValueOf(vd).getStamp()),
                    Timestamp.from(batch.getPublicationTime().getUntil()),
                    vd.getValues().size());
            // Example: two entries for variable 7 with 3 and 5 values collapse into one record
            // with 8 records, the earlier first stamp and the later last stamp.
            auditDataByVariableId.merge(vd.getVariableId(), audit, this::mergeAuditData);
        }

        // Returns the map's values view, in HashMap iteration order.
        return auditDataByVariableId.values();
    }

    private AuditData mergeAuditData(AuditData o, AuditData n) {
        long variableId = o.getVariableId();
        Timestamp firstChecked = o.getFirstChecked().compareTo(n.getFirstChecked()) <= 0 ? o.getFirstChecked() : n.getFirstChecked();
        Timestamp lastLogged = o.getLastLogged().compareTo(n.getLastLogged()) >= 0 ? o.getLastLogged() : n.getLastLogged();
        // Within one batch every entry gets the same publication until as lastChecked, so this
        // comparison keeps that same value.
        Timestamp lastChecked = o.getLastChecked().compareTo(n.getLastChecked()) >= 0 ? o.getLastChecked() : n.getLastChecked();
        long noRecords = o.getNoRecords() + n.getNoRecords(); // all sessions for groupId within a batch
        return new AuditData(variableId, firstChecked, lastLogged, lastChecked, noRecords);
    }

    /**
     * Compare BatchInfos by until instants.
     */
    @Override
    public int compareTo(BatchInfo other) {
        // Only until is compared, so different batches ending at the same instant compare as 0
        // even when equals returns false.
        return this.until.compareTo(other.getUntil());
    }

    /**
     * Audit information.
     */
    @Data
    public static class AuditData {
        private final long variableId;
        private final Timestamp firstChecked;
        private final Timestamp lastLogged;
        private final Timestamp lastChecked;
        private final long noRecords;
        /**
         * Not set by the constructor, so it stays 0 until the Lombok-generated setter assigns it;
         * the final fields get only getters.
         */
        private long sessionId;

        public AuditData(long variableId, Timestamp firstChecked, Timestamp lastLogged, Timestamp lastChecked, long noRecords) {
            this.variableId = variableId;
            this.firstChecked = firstChecked;
            this.lastLogged = lastLogged;
            this.lastChecked = lastChecked;
            this.noRecords = noRecords;
        }
    }
}
