package cern.nxcals.ds.importer.retransmission.dao;

import avro.shaded.com.google.common.collect.ImmutableMap;

import cern.nxcals.ds.importer.app.dao.WinCCOABatchDAO;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.producer.dao.StoredProcedureBatchDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Reads the values of a data table over a time range, whatever the stamps of the regular transfer,
 * and leaves those stamps, the variable statuses and the audit rows as they are.
 */
@Repository
public class RetransmissionBatchDAO extends WinCCOABatchDAO {
    /**
     * The values of the group's variables in the table between :from (excluded) and :to.
     */
    private static final String RANGE_QUERY = "select d.element_id, d.ts utc_stamp, v.data_table_name application_arcgroup, "
            + "     (case when d.value_number is not nan and d.value_number is not infinite then d.value_number end) value, "
            + "     v.variable_id, v.variable_name, v.variable_status from #table# d "
            + " join v_nxcals_transfer_variables v on v.element_id = d.element_id"
            + " where v.data_table_name = :tableName and v.data_transfer_group_id = :groupId"
            + "   and d.ts > :from"
            + "   and d.ts <= :to";
    private static final String ORDER = " order by d.ts ASC";
    private static final String VARIABLES = " and v.variable_id in (:variableIds)";

    @Autowired
    public RetransmissionBatchDAO(NamedParameterJdbcTemplate jdbcTemplate, StoredProcedureBatchDAO storedProcedure) {
        super(jdbcTemplate, storedProcedure);
    }

    @Override
    public Batch getBatchFor(Metadata md, Instant from, Instant to) {
        return read(md, from, to, RANGE_QUERY + ORDER, params(md, from, to).build());
    }

    /**
     * The range read of the given variables only.
     */
    public Batch getBatchFor(Metadata md, List<Long> variableIds, Instant from, Instant to) {
        return read(md, from, to, RANGE_QUERY + VARIABLES + ORDER,
                params(md, from, to).put("variableIds", variableIds).build());
    }

    /**
     * A batch with no values, done at its upper bound.
     */
    public Batch getEmptyBatchFor(Metadata md, Instant from, Instant to) {
        return Batch.builder().metadata(md).from(from)
                .batchData(new BatchData(ID_GENERATOR.incrementAndGet(), Collections.emptyList()))
                .publicationTime(new PublicationTime(to)).queryTime(Duration.ZERO).build();
    }

    @Override
    public void updateLastLoggedValues(PublicationStatusManagerImpl.PublicationStatus status) {
        // the stamps are the regular transfer's
    }

    @Override
    public void updateBatchInfo(PublicationStatusManagerImpl.PublicationStatus status) {
        // statuses and audit rows are the regular transfer's
    }

    private Batch read(Metadata md, Instant from, Instant to, String query, Map<String, Object> params) {
        // the table name cannot be bound: it comes from the view, as in the regular data query
        return super.getBatchFor(md, from, to, query.replace("#table#", md.getDataTableName()), params);
    }

    private static ImmutableMap.Builder<String, Object> params(Metadata md, Instant from, Instant to) {
        return new ImmutableMap.Builder<String, Object>().put("tableName", md.getDataTableName())
                .put("groupId", md.getGroupId()).put("from", Timestamp.from(from)).put("to", Timestamp.from(to));
    }
}
