/*
 * Reads one time window of variable data for a metadata entry into a Batch, and writes publication
 * results back to the database through Spring JDBC. Subclasses supply the SQL for data stamps,
 * variable status and audit data. getBatchFor runs a data query given by the caller, filters each
 * variable when a filter is set, and tags the result with an ID from a counter shared by all
 * instances. The two update methods take a lock for the status's group ID before batch-updating
 * status rows, so writes for one group are serialized within an instance. updateBatchInfo then
 * records audit sessions and operations for each published batch inside the same transaction.
 */
package cern.nxcals.ds.importer.producer.dao;

import avro.shaded.com.google.common.collect.ImmutableMap;

import cern.nxcals.common.concurrent.AutoCloseableLock;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.status.BatchInfo;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl;

import com.google.common.util.concurrent.Striped;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

import lombok.Data;
import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.transaction.annotation.Transactional;

public abstract class BaseBatchDAO implements BatchDAO {
    
    private static final Logger log = LoggerFactory.getLogger(BaseBatchDAO.class);
    /**
     * Static, so batch IDs rise across every DAO instance in the JVM, starting at 1, and a failed
     * read still uses up an ID.
     */
    protected static final AtomicLong ID_GENERATOR = new AtomicLong(0);
    //Guava lib guarantees this locks are eventually cleaned up when not used anymore by using WeakReference.
    private final Striped<Lock> metadataLocks = Striped.lazyWeakLock(1000);
    /**
     * The session ID comes from the database sequence and is read back as a generated key in
     * getAuditSessionId.
     */
    private static final String CREATE_AUDIT_SESSION = "insert into audit_sessions (audit_session_id, audit_session_start_utc, audit_session_end_utc, audit_session_type)    values (audit_session_id_seq.nextval, :startUtc, :endUtc, :type) ";
    private static final String CREATE_AUDIT_COLLECT_OPERATION = "insert into audit_operations (audit_session_id, op_type, time_in_s, no_of_recs)    values (:sessionId, :opType, :timeInSec, :noRecords)";
    protected NamedParameterJdbcTemplate jdbcTemplate;
    private VariableDataFilter dataFilter;
    /**
     * Left null by the filter-only constructor; a subclass built that way must call the overload
     * that takes a mapper, because the short overload passes this field straight to
     * requireNonNull.
     */
    private ResultSetExtractor<Collection<VariableData>> dataMapper;
    
    
    protected BaseBatchDAO(NamedParameterJdbcTemplate jdbcTemplate,
            ResultSetExtractor<Collection<VariableData>> dataMapper) {
        this.jdbcTemplate = jdbcTemplate;
        this.dataMapper = dataMapper;
    }
    
    protected BaseBatchDAO(NamedParameterJdbcTemplate jdbcTemplate, VariableDataFilter dataFilter) {
        this.jdbcTemplate = jdbcTemplate;
        this.dataFilter = dataFilter;
    }
    
    protected BaseBatchDAO(NamedParameterJdbcTemplate jdbcTemplate,
            ResultSetExtractor<Collection<VariableData>> dataMapper,
            VariableDataFilter dataFilter) {
        this.jdbcTemplate = jdbcTemplate;
        this.dataMapper = dataMapper;
        this.dataFilter = dataFilter;
    }
    
    protected abstract String variableStatusUpdateQuery();
    
    protected abstract String createAuditDataQuery();
    
    protected abstract String dataStampsUpdateQuery();
    
    protected Batch getBatchFor(Metadata md, Instant from, Instant to, String dataQuery,
            Map<String, Object> params) {
        return getBatchFor(md, from, to, dataQuery, params, dataMapper);
    }
    
    @SuppressWarnings("all")
    protected Batch getBatchFor(Metadata md, Instant from, Instant to, String dataQuery, Map<String, Object> params,
            ResultSetExtractor<Collection<VariableData>> mapper) {
        Objects.requireNonNull(mapper);
        long queryStart = System.currentTimeMillis();
        try {
            
            log.debug("Getting data between {} and {} for checked variables at {}", from, to,
                    md.getLastCheckedUtcStamp());
            
            // Query time is measured around this call only, so the filtering below is not part of
            // the logged or stored duration.
            Collection<VariableData> data = jdbcTemplate.query(dataQuery, params, mapper);
            
            Duration queryTime = Duration.ofMillis(System.currentTimeMillis() - queryStart);
            
            Collection<VariableData> filteredData = new ArrayList<>();
            
            long count = 0;
            
            for (VariableData vd : data) {
                
                // With no filter each variable passes through unchanged; either way, variables
                // left with no values are dropped and only kept values are counted. For example,
                // two variables returning 3 and 0 values yield one entry and a logged total of 3.
                VariableData filtered = dataFilter != null ? dataFilter.filter(vd) : vd;
                
                if (!filtered.getValues().isEmpty()) {
                    
                    filteredData.add(filtered);
                    
                    count += filtered.getValues().size();
                    
                    log.debug("Obtained {} records for variable {} of {} between {} and {} in {} ms",
                            filtered.getValues().size(),
                            filtered.getVariableId(),
                            md, from, to, queryTime.toMillis());
                }
            }
            
            log.info("Obtained {} records for {} between {} and {} in {} ms", count, md, from, to,
                    queryTime.toMillis());
            
            // The publication time is the window end, so a successful batch marks data as
            // published up to "to".
            return Batch.builder().metadata(md).from(from).batchData(
                    new BatchData(ID_GENERATOR.incrementAndGet(), filteredData)).publicationTime(
                    new PublicationTime(to)).queryTime(queryTime).build();
            
        } catch (DataAccessException e) {
            // Database failures are not rethrown: the caller gets an empty batch with
            // PublicationTime.NONE and the exception as its cause, which tells a failed read apart
            // from an empty window.
            log.error("Error while getting batch data for {} between {} and {}", md, from, to, e);
            return Batch.builder().metadata(md).from(from).batchData(
                    new BatchData(ID_GENERATOR.incrementAndGet(), Collections.emptyList())).publicationTime(
                    PublicationTime.NONE).cause(e).build();
        }
        
    }
    
    @Transactional
    @Override
    public void updateLastLoggedValues(PublicationStatusManagerImpl.PublicationStatus status) {
        
        Objects.requireNonNull(status);
        
        try (AutoCloseableLock ignored = AutoCloseableLock.getFor(metadataLocks.get(status.getGroupId()))) {
            batchUpdateOf(status::getLastLoggedValues, dataStampsUpdateQuery());
        }
    }
    
    /**
     * Spring Retry reruns the whole method up to 5 times, 500 ms apart, on DataAccessException, so
     * each attempt repeats both the status update and every audit insert.
     */
    @Transactional
    @Override
    @Retryable(value = DataAccessException.class, maxAttempts = 5, backoff = @Backoff(delay = 500))
    public void updateBatchInfo(PublicationStatusManagerImpl.PublicationStatus status) {
        Objects.requireNonNull(status);
        
        try (AutoCloseableLock ignored = AutoCloseableLock.getFor(metadataLocks.get(status.getGroupId()))) {
            batchUpdateOf(status::getRegisteredEntities, variableStatusUpdateQuery());
        }
        
        //The audit part is not synchronized per PublicationStatus but it is part of this transaction
        for (BatchInfo batchInfo : status.getPublishedBatches()) {
            // One audit session row per published batch; its generated ID links the audit data and
            // both operation rows below.
            long sessionId = getAuditSessionId(batchInfo);
            //maybe we should use lower transaction level on this type of operation
            Collection<BatchInfo.AuditData> auditData = batchInfo.getAuditData();
            // The session ID must be set on each element before batchUpdateOf, since the batch
            // insert reads it from the beans.
            for (BatchInfo.AuditData d : auditData) {
                d.setSessionId(sessionId);
            }
            batchUpdateOf(() -> auditData, createAuditDataQuery());
            // Two operation rows share the session: the collect row with the query time and the
            // log row with the log time, both carrying the batch's record count; for group 7 the
            // types are COLLECT_DN_7 and LOG_DN_7.
            createAuditOperation(batchInfo, sessionId, "COLLECT_DN_" + batchInfo.getGroupId(),
                    batchInfo.getQueryTimeSec());
            
            createAuditOperation(batchInfo, sessionId, "LOG_DN_" + batchInfo.getGroupId(),
                    batchInfo.getLogTimeSec());
        }
    }
    
    private void createAuditOperation(BatchInfo batchInfo, long sessionId, String operationType, double time) {
        Map<String, Object> params = new ImmutableMap.Builder<String, Object>().put("sessionId", sessionId).put("opType",
                operationType).put("timeInSec", time).put("noRecords", batchInfo.getDataSize()).build();
        
        jdbcTemplate.update(CREATE_AUDIT_COLLECT_OPERATION, params);
    }
    
    private long getAuditSessionId(BatchInfo batchInfo) {
        SessionHolder session = getInitialSessionHolder(batchInfo);
        
        SqlParameterSource params = new BeanPropertySqlParameterSource(session);
        
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // Naming the audit_session_id column makes the driver return that key, so getKey yields
        // the sequence value.
        jdbcTemplate.update(CREATE_AUDIT_SESSION, params, keyHolder, new String[] { "audit_session_id" });
        return keyHolder.getKey().longValue();
    }
    
    private SessionHolder getInitialSessionHolder(BatchInfo batch) {
        // Session bounds are the batch's from and until instants converted to JDBC timestamps.
        return new SessionHolder(Timestamp.from(batch.getFrom()), Timestamp.from(batch.getUntil()),
                "NXCALS_DATA_TRANSFER_" + batch.getGroupId() + ":" + batch.getDataTableName());
    }
    
    private <T> void batchUpdateOf(Supplier<Collection<T>> supplier, String query) {
        Collection<T> data = supplier.get();
        // Null or empty collections skip the database call, so callers need not check.
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        // Each element becomes a bean property source, so the query's named parameters must match
        // the property names of T.
        SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(data.toArray());
        jdbcTemplate.batchUpdate(query, params);
    }
    
    /**
     * Lombok builds a constructor over the final fields that rejects null, and its getters feed
     * BeanPropertySqlParameterSource for :startUtc, :endUtc and :type.
     */
    @Data
    private static class SessionHolder {
        @NonNull
        private final Timestamp startUtc;
        @NonNull
        private final Timestamp endUtc;
        @NonNull
        private final String type; //can be:NXCALS_DATA_TRANSFER_{GroupId}:{Group table name} - i.e.: NXCALS_DATA_TRANSFER_1000000:DI_01
    }
}
