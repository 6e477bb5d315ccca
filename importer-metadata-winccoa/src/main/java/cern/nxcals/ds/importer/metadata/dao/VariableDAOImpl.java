/*
 * Reads and writes the variable metadata tables through a NamedParameterJdbcTemplate using fixed
 * SQL strings. Pending change rows are read as VariableChange objects and written back as
 * VariableUpdate beans. The bean properties of those updates, including nested paths such as
 * change.changeId, fill the named parameters of batched statements. Variables are read by
 * registration status, and their status column moves between REGISTERED_ENTITY and
 * REGISTERED_VARIABLE according to the status set on each in-memory LocalVariable. Every batched
 * write goes through batchUpdateOf, which skips empty input.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.api.domain.VariableDeclaredType;
import cern.nxcals.ds.importer.common.model.VariableChangeStatus;
import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
public class VariableDAOImpl implements VariableDAO {

    /**
     * Both mappers hold no state, so one shared instance of each serves every query.
     */
    private static final ChangeMapper CHANGE_MAPPER = new ChangeMapper();
    private static final VariableMapper VARIABLE_MAPPER = new VariableMapper();

    /**
     * Selects changes in LOCKED or ERROR status, so a change that failed earlier is read again on
     * each call until its status moves on. Rows come back ordered by change_id.
     */
    private static final String GET_VARIABLE_CHANGES = "select change_id, old_name, new_name, new_unit, new_description "
            + "  from variable_changes "
            + " where " + "status in (:statuses)"
            + " order by change_id";

    /**
     * Parameters are read from VariableUpdate bean properties: status, errorMsg, at, and the
     * nested change.changeId of the change being answered.
     */
    private static final String UPDATE_VARIABLE_CHANGES = "update variable_changes "
            + "   set status = :status "
            + "      ,error_msg = :errorMsg "
            + "     ,status_at_utc = :at"
            + " where change_id = :change.changeId";

    /**
     * Renames the variable row matched by the old name, copies the new unit and description onto
     * it, and resets locked to 'N' on the same row.
     */
    private static final String UPDATE_VARIABLE = "update meta_variables "
            + "   set variable_name = :change.newName "
            + "      ,unit = :change.unit "
            + "     ,description = :change.description "
            + "     ,locked = 'N'"
            + " where variable_name = :change.oldName";

    // assigns the data transfer group of the renamed variable to new changes that have none yet
    private static final String UPDATE_VARIABLE_CHANGE_METADATA =
            "update variable_changes t1 "
                    + "  set group_id = ("
                    + "         select data_transfer_group_id "
                    + "          from meta_variable_categories t2 "
                    + "          join meta_variables t3 on (t3.data_category_id = t2.data_category_id) "
                    + "         where t3.variable_name = t1.old_name"
                    + ") where status = 'NEW' "
                    + "  and group_id is null";

    /**
     * Selects variables that need logging, are not obsolete and still stand at REGISTERED_ENTITY.
     * The join keeps only variables whose data_category_id has a row in meta_variable_categories.
     */
    private static final String GET_VARIABLES_TO_REGISTER =
            "select mv.variable_id, mv.variable_name, mv.owner, mv.unit, mv.description"
                    + ", mv.rdb_source, mv.variable_status "
                    + "from meta_variables mv "
                    + "join meta_variable_categories mvc on (mv.data_category_id = mvc.data_category_id) "
                    + "where mv.logging_required = 'Y' "
                    + "and mv.variable_status = 'REGISTERED_ENTITY' "
                    + "and mv.obsolete_since_utc is null";

    /**
     * Uses the same columns and filters as GET_VARIABLES_TO_REGISTER but picks rows already at
     * REGISTERED_VARIABLE, so both queries can share VARIABLE_MAPPER.
     */
    private static final String GET_REGISTERED_VARIABLES =
            "select mv.variable_id, mv.variable_name, mv.owner, mv.unit, mv.description"
                    + ", mv.rdb_source, mv.variable_status "
                    + "from meta_variables mv "
                    + "join meta_variable_categories mvc on (mv.data_category_id = mvc.data_category_id) "
                    + "where mv.logging_required = 'Y' "
                    + "and mv.variable_status = 'REGISTERED_VARIABLE' "
                    + "and mv.obsolete_since_utc is null";

    /**
     * Both status updates key on variable_id, bound from the LocalVariable id property that
     * VARIABLE_MAPPER filled.
     */
    private static final String UPDATE_REGISTERED_VARIABLE =
            "update meta_variables set variable_status = 'REGISTERED_VARIABLE' "
                    + "where variable_id = :id";

    private static final String UPDATE_REGISTERED_ENTITY =
            "update meta_variables set variable_status = 'REGISTERED_ENTITY' "
                    + "where variable_id = :id";

    private final NamedParameterJdbcTemplate jdbcTemplate;

    @Autowired
    public VariableDAOImpl(NamedParameterJdbcTemplate template) {
        this.jdbcTemplate = template;
    }

    @Override
    public Collection<VariableChange> getVariableChanges() {
        // The two status names are bound to the IN clause, and NamedParameterJdbcTemplate expands
        // the list into one placeholder per element.
        return jdbcTemplate.query(GET_VARIABLE_CHANGES,
                Collections.singletonMap("statuses", Arrays.asList(
                        VariableChangeStatus.LOCKED.name(),
                        VariableChangeStatus.ERROR.name())),
                CHANGE_MAPPER
        );
    }

    /**
     * Runs three batches in order: the variable rows of updates whose status is DONE, then the
     * status of every change row, then group assignment for changes still NEW.
     */
    @Override
    @Transactional
    public void updateVariableChanges(Collection<VariableUpdate> updates) {
        // Null or empty input returns before any statement runs.
        if (CollectionUtils.isEmpty(updates)) {
            return;
        }

        // METADATA table
        batchUpdateOf(() ->
                        updates.stream()
                                .filter(u -> VariableChangeStatus.DONE.name().equals(u.getStatus()))
                                .collect(Collectors.toList())
                , UPDATE_VARIABLE);

        // CHANGES table
        batchUpdateOf(() -> updates
                , UPDATE_VARIABLE_CHANGES);

        // DATA CATEGORY
        batchUpdateOf(() -> updates
                , UPDATE_VARIABLE_CHANGE_METADATA);
    }

    /**
     * Calls the supplier once and skips the database when it yields nothing. createBatch turns
     * each element into a parameter source that reads its bean properties, or its entries if the
     * element is a Map. The element type must therefore expose every named parameter the query
     * uses.
     */
    private <T> void batchUpdateOf(Supplier<Collection<T>> supplier, String query) {
        Collection<T> data = supplier.get();
        if (CollectionUtils.isEmpty(data)) {
            return;
        }

        // For example, three VariableUpdate beans give three parameter sources, and batchUpdate
        // runs the statement three times in one batch.
        SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(data.toArray());
        jdbcTemplate.batchUpdate(query, params);
    }

    @Override
    public List<LocalVariable> getVariablesToRegister() {
        return jdbcTemplate.query(GET_VARIABLES_TO_REGISTER, VARIABLE_MAPPER);
    }

    @Override
    public List<LocalVariable> getRegisteredVariables() {
        return jdbcTemplate.query(GET_REGISTERED_VARIABLES, VARIABLE_MAPPER);
    }

    /**
     * Writes only variables whose status the caller set to REGISTERED_VARIABLE. The rest stay
     * REGISTERED_ENTITY in the table, so GET_VARIABLES_TO_REGISTER selects them again.
     */
    @Override
    @Transactional
    public void updateRegisteredVariables(Collection<LocalVariable> variables) {
        batchUpdateOf(() ->
                        variables.stream()
                                .filter(v -> VariableStatus.REGISTERED_VARIABLE.equals(v.getStatus()))
                                .collect(Collectors.toList())
                , UPDATE_REGISTERED_VARIABLE);
    }

    /**
     * Writes back only variables set in memory to REGISTERED_ENTITY, which moves them out of the
     * GET_REGISTERED_VARIABLES set and into the GET_VARIABLES_TO_REGISTER set.
     */
    @Override
    @Transactional
    public void updateRegisteredVariablesAsRegisteredEntities(List<LocalVariable> variables) {
        batchUpdateOf(() ->
                        variables.stream()
                                .filter(v -> VariableStatus.REGISTERED_ENTITY.equals(v.getStatus()))
                                .collect(Collectors.toList())
                , UPDATE_REGISTERED_ENTITY);
    }

    @Override
    public boolean isVariableActive(String variableName) {
        throw new RuntimeException("Not implemented!");
    }

    @Override
    public boolean deleteObsoleteVariable(String variableName) {
        throw new RuntimeException("Not implemented!");
    }

    public void insertVariableNameStamp(Long changeId, Instant timestamp) {
        throw new RuntimeException("Not implemented!");
    }

    /**
     * The query selects no type column, so every change is given the NUMERIC declared type.
     */
    private static class ChangeMapper implements RowMapper<VariableChange> {

        @Override
        public VariableChange mapRow(ResultSet rs, int rowNum) throws SQLException {
            // new_unit and new_description become unit and description, which UPDATE_VARIABLE
            // later reads as change.unit and change.description.
            return VariableChange.builder()
                    .changeId(rs.getLong("change_id"))
                    .oldName(rs.getString("old_name"))
                    .newName(rs.getString("new_name"))
                    .unit(rs.getString("new_unit"))
                    .description(rs.getString("new_description"))
                    .declaredType(VariableDeclaredType.NUMERIC)
                    .build();
        }
    }

    /**
     * Status is parsed with VariableStatus.valueOf. A column value that names no constant throws
     * IllegalArgumentException and a null one throws NullPointerException, which fails the whole
     * query.
     */
    private static class VariableMapper implements RowMapper<LocalVariable> {

        @Override
        public LocalVariable mapRow(ResultSet rs, int rowNum) throws SQLException {
            return LocalVariable.builder()
                    .id(rs.getLong("variable_id"))
                    .name(rs.getString("variable_name"))
                    .owner(rs.getString("owner"))
                    .unit(rs.getString("unit"))
                    .description(rs.getString("description"))
                    .source(rs.getString("rdb_source"))
                    .status(VariableStatus.valueOf(rs.getString("variable_status")))
                    .declaredType(VariableDeclaredType.NUMERIC)
                    .build();
        }
    }
}
