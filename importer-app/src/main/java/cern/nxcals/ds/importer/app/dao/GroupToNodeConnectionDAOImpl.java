/*
 * Records, for one transfer group, which schema serves it by writing the configured schema name
 * into DATA_TRANSFER_GROUP_CON. It uses a single named-parameter update in its own transaction.
 */
package cern.nxcals.ds.importer.app.dao;

import avro.shaded.com.google.common.collect.ImmutableMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GroupToNodeConnectionDAOImpl implements GroupToNodeConnectionDAO {

    /**
     * One value for the whole service, so every group updated here gets the same node connection.
     */
    @Value("${spring.datasource.db-properties.schema}")
    private String schema;

    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * The update only touches the row for the given group id, and it changes nothing when no such
     * row exists.
     */
    private static final String UPDATE_NODE_CONNECTION = "update DATA_TRANSFER_GROUP_CON " +
            " set node_connection = :schema " +
            " where data_transfer_group_id = :groupId";
    /**
     * Sets the node connection of the specified group to the configured schema
     *
     * @param groupId  group id
     */
    @Override
    @Transactional
    public void updateNodeConnection(int groupId) {
        // The keys must match the :schema and :groupId placeholders in UPDATE_NODE_CONNECTION.
        ImmutableMap.Builder<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put("schema", schema)
                .put("groupId", groupId);
        namedParameterJdbcTemplate.update(UPDATE_NODE_CONNECTION, params.build());
    }
}
