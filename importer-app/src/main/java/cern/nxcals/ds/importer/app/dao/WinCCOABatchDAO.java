/*
 * Reads archived values for one data table and transfer group within a time window and packages
 * them as batches grouped per variable. The three-argument getBatchFor builds SQL, choosing the
 * variant by whether the group's last-checked stamp is null. It then splices in the table name and
 * hands the query and DATA_MAPPER to BaseBatchDAO. The four-argument overload calls a stored
 * procedure instead and wraps the result itself. Any failure there becomes an empty batch that
 * carries the cause. The stamp update, status update and audit insert statements reach the base
 * class through the protected hooks.
 */
package cern.nxcals.ds.importer.app.dao;

import avro.shaded.com.google.common.collect.ImmutableMap;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.producer.dao.BaseBatchDAO;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.dao.StoredProcedureBatchDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.model.VariableData.VariableDataBuilder;
import cern.nxcals.ds.importer.producer.model.VariableValue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class WinCCOABatchDAO extends BaseBatchDAO {
    private static final Logger log = LoggerFactory.getLogger(WinCCOABatchDAO.class);

    /**
     * Stateless, so one shared instance serves every query.
     */
    private static final DataMapper DATA_MAPPER = new DataMapper();

    /**
     * Non-finite numbers become SQL null in the value column. A row qualifies only if it is newer
     * than both :from and the variable's last logged stamp and no newer than :to. Ascending order
     * keeps each variable's value list in time order.
     */
    private static final String DATA_QUERY = "select d.element_id, d.ts utc_stamp, v.data_table_name application_arcgroup, "
            + "     (case when d.value_number is not nan and d.value_number is not infinite then d.value_number end) value, "
            + "     v.variable_id, v.variable_name, v.variable_status from #table# d "
            + " join v_nxcals_transfer_variables v on v.element_id = d.element_id"
            + " where v.data_table_name = :tableName and v.data_transfer_group_id = :groupId"
            + " and v.last_checked_utc_stamp = :checked"
            + "   and d.ts > :from"
            + "   and d.ts > v.last_logged_utc_stamp"
            + "  and d.ts <= :to"
            + "   order by d.ts ASC";

    /**
     * Used for variables never checked yet: equality with a null stamp never matches in SQL, so
     * this form tests "is null" and drops the last-logged filter.
     */
    private static final String DATA_QUERY_WITH_NULL_STAMPS =
            "select d.element_id, d.ts utc_stamp, v.data_table_name application_arcgroup, "
                    + "     (case when d.value_number is not nan and d.value_number is not infinite then d.value_number end) value, "
                    + "     v.variable_id, v.variable_name, v.variable_status from #table# d "
                    + " join v_nxcals_transfer_variables v on v.element_id = d.element_id"
                    + " where v.data_table_name = :tableName and v.data_transfer_group_id = :groupId"
                    + " and v.last_checked_utc_stamp is null"
                    + "   and d.ts > :from"
                    + "   and d.ts <= :to"
                    + "   order by d.ts ASC";

    private static final String DATA_STAMPS_UPDATE = "update nxcals_transfer_var_statuses "
            + " set last_logged_utc_stamp = :lastLoggedStamp, "
            + "      last_checked_utc_stamp = :lastCheckedStamp"
            + " where variable_id = :variableId ";

    private static final String VARIABLE_STATUS_UPDATE = "update meta_variables "
            + " set variable_status = :status"
            + " where variable_id = :variableId ";

    private static final String CREATE_AUDIT_DATA = "insert into audit_nxcals_var_transfers "
            + "(variable_id, audit_session_id, first_checked_utc_stamp, last_logged_utc_stamp, "
            + "                                      last_checked_utc_stamp, no_recs_logged) "
            + "   values (:variableId, :sessionId, :firstChecked, :lastLogged, :lastChecked, :noRecords) ";


    @Autowired
    private StoredProcedureBatchDAO storedProcedure;

    @Autowired
    public WinCCOABatchDAO(NamedParameterJdbcTemplate jdbcTemplate, StoredProcedureBatchDAO storedProcedure) {
        super(jdbcTemplate, DATA_MAPPER);
        this.storedProcedure = storedProcedure;
    }

    @Override
    protected String variableStatusUpdateQuery() {
        return VARIABLE_STATUS_UPDATE;
    }

    @Override
    protected String createAuditDataQuery() {
        return CREATE_AUDIT_DATA;
    }


    @Override
    protected String dataStampsUpdateQuery() {
        return DATA_STAMPS_UPDATE;
    }

    @Override
    public Batch getBatchFor(Metadata md, Instant from, Instant to) {
        String tableName = md.getDataTableName();
        String dataQuery = md.isNullableLastCheckedUtcStamp() ? DATA_QUERY_WITH_NULL_STAMPS : DATA_QUERY;
        // The table name cannot be a bind parameter, so it is substituted into the text. It is
        // also bound as :tableName to filter the view.
        String query = dataQuery.replace("#table#", tableName);
        Map<String, Object> params = new ImmutableMap.Builder<String, Object>().put("tableName", tableName)
                .put("groupId", md.getGroupId())
                .put("from", Timestamp.from(from)).put("to", Timestamp.from(to))
                .put("checked", Timestamp.from(md.getLastCheckedUtcStamp()))
                .build();

        // BaseBatchDAO runs the query with these parameters and DATA_MAPPER.
        return super.getBatchFor(md, from, to, query, params);
    }

    @Override
    @Transactional(readOnly = true)
    public Batch getBatchFor(Metadata md, Instant checkedTo, Instant from, Instant to) {
        String tableName = md.getDataTableName();
        try {
            log.debug("Getting data from table {} between {} and {} for checked variables at {}",
                    tableName, from, to, md.getLastCheckedUtcStamp());
            long queryStart = System.currentTimeMillis();
            Collection<VariableData> data = storedProcedure.getBatch(md.getGroupId(), tableName,
                    md.getLastCheckedUtcStamp(), checkedTo, from, to);
            Duration queryTime = Duration.ofMillis(System.currentTimeMillis() - queryStart);
            log.info("Obtained {} records for {} between {} and {} in {} ms", data.size(), md, from, to,
                    queryTime.toMillis());
            // The batch's publication time is the window end, so a successful batch reports data
            // as published up to `to` even when it holds no records.
            return Batch.builder()
                    .metadata(md)
                    .from(from)
                    .batchData(new BatchData(ID_GENERATOR.incrementAndGet(), data))
                    .publicationTime(new BatchDAO.PublicationTime(to))
                    .queryTime(queryTime)
                    .build();
        } catch (Exception e) {
            log.error("Error while getting batch data for {} between {} and {}", md, from, to, e);
            return Batch.builder()
                    .metadata(md)
                    .from(from)
                    .batchData(new BatchData(ID_GENERATOR.incrementAndGet(), Collections.emptyList()))
                    .publicationTime(PublicationTime.NONE)
                    .cause(e)
                    .build();
        }
    }


    /**
     * Groups result rows by variable_id. The first row of a variable supplies its id, name, group
     * and status, and later rows only add values.
     */
    private static class DataMapper implements ResultSetExtractor<Collection<VariableData>> {

        @Override
        public Collection<VariableData> extractData(ResultSet rs) throws SQLException {
            // Example: rows (v1,t1), (v2,t1), (v1,t2) give v1 with values [t1,t2] and v2 with
            // [t1]. The order of variables in the result follows the HashMap, not the query.
            Map<Long, Pair<VariableDataBuilder, List<VariableValue>>> data = new HashMap<>();

            while (rs.next()) {
                long variableId = rs.getLong("variable_id");
                // getObject with Double.class keeps the null produced for non-finite values
                // instead of turning it into zero.
                data.computeIfAbsent(variableId, k -> createTuple(rs)).getRight()
                        .add(new VariableValue(rs.getObject("value", Double.class), rs.getTimestamp("utc_stamp").toInstant()));
            }

            return data.values().stream()
                    .map(t -> t.getLeft().values(t.getRight()).build())
                    .collect(Collectors.toList());
        }

        /**
         * Reads the current row, so it must run before the cursor advances, which computeIfAbsent
         * ensures.
         */
        private Pair<VariableDataBuilder, List<VariableValue>> createTuple(ResultSet rs) {
            try {
                VariableDataBuilder builder = VariableData.builder()
                        .variableId(rs.getLong("variable_id"))
                        .name(rs.getString("variable_name"))
                        .group(rs.getString("application_arcgroup"))
                        .status(VariableStatus.valueOf(rs.getString("variable_status")));
                return Pair.of(builder, new LinkedList<>());
            } catch (SQLException e) {
                // The SQLException is rethrown unchecked because the computeIfAbsent lambda cannot
                // throw checked exceptions. An unknown status string makes VariableStatus.valueOf
                // fail before this catch.
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

}
