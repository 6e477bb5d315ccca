package cern.nxcals.ds.importer.retransmission.dao;

import cern.nxcals.ds.importer.app.dao.WinCCOAMetadataDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The tables of a resend. A resend leaves the state of the regular transfer as it is: it locks
 * neither variables nor tables.
 */
@Repository
public class RetransmissionMetadataDAO extends WinCCOAMetadataDAO {
    /**
     * The groups of the data table's transferred variables.
     */
    private static final String SOURCE_METADATA_QUERY = "select distinct data_transfer_group_id, data_table_name "
            + "  from v_nxcals_transfer_variables "
            + " where data_table_name = :rdbSource";

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * One table per group of the source, to be read from the given instant.
     */
    public Collection<Metadata> getMetadata(Instant from, String rdbSource) {
        return jdbcTemplate.query(SOURCE_METADATA_QUERY, Collections.singletonMap("rdbSource", rdbSource),
                (rs, rowNum) -> new Metadata(rs.getInt("data_transfer_group_id"), rs.getString("data_table_name"),
                        from, false));
    }

    @Override
    public void lockVariablesForChangesIfNeeded(Metadata md, PublicationStatusManagerImpl.PublicationStatus status) {
        // renames are the regular transfer's
    }

    @Override
    public Metadata lockMetadata(Metadata md, Instant at) {
        // a failed resend does not stop the regular transfer
        return md;
    }
}
