/*
 * Reads and writes variable metadata through named-parameter JDBC: pending definition and rename
 * changes from variable_changes, and registration candidates and status flags in meta_variables.
 * Queries turn rows into domain objects through the two row mappers. Writes go through
 * batchUpdateOf, which turns each bean into a parameter source, so placeholders such as
 * :change.newName resolve as nested bean properties. Registration status moves between
 * REGISTERED_ENTITY and REGISTERED_VARIABLE. Changes are selected while they are LOCKED or in
 * ERROR, so failed ones are read again on a later call.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.api.domain.VariableDeclaredType;
import cern.nxcals.ds.importer.common.model.VariableChangeStatus;
import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import com.google.common.collect.ImmutableMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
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

	private static final ChangeMapper CHANGE_MAPPER = new ChangeMapper();

	private static final VariableMapper VARIABLE_MAPPER = new VariableMapper();

	/**
	 * Returns changes still LOCKED or in ERROR, in ascending change_id order, so callers that
	 * process them in sequence apply them in the order they were recorded.
	 */
	private static final String GET_VARIABLE_CHANGES = "select change_id, old_name, new_name, new_unit, new_description, new_datatype "
			+ "  from variable_changes "
			+ " where status in (:statuses) order by change_id";

	/**
	 * Fed with VariableUpdate beans: status, errorMsg and at come from the update, and
	 * :change.changeId reads the id of the nested change.
	 */
	private static final String UPDATE_VARIABLE_CHANGES = "update variable_changes "
			+ "   set status = :status "
			+ "      ,error_msg = :errorMsg "
			+ "     ,status_at_utc = :at "
			+ "where change_id = :change.changeId";

	/**
	 * Used only for DONE updates; it rewrites the row found by the old name to the new name and
	 * definition and clears the locked flag.
	 */
	private static final String UPDATE_VARIABLE = "update meta_variables "
			+ "   set timtag = :change.newName "
			+ "      ,units = :change.unit "
			+ "     ,ptdesc = :change.description "
			+ "     ,datatype = :change.datatype "
			+ "     ,locked = 'N' "
			+ "where timtag = :change.oldName";

	/**
	 * Rows still in REGISTERED_ENTITY are the registration candidates; once written back as
	 * REGISTERED_VARIABLE they drop out of this query.
	 */
	private static final String GET_VARIABLES_TO_REGISTER = "select mv.pointid, mv.timtag, mv.units, mv.ptdesc, "
			+ "mv.datatype, mv.variable_status "
			+ "from meta_variables mv "
			+ "where mv.logging_required = 'Y' "
			+ "and mv.variable_status = 'REGISTERED_ENTITY' "
			+ "and mv.obsolete_since_utc is null";

	/**
	 * Same filters as the candidate query but for already registered variables, used by the
	 * optional verification pass.
	 */
	private static final String GET_REGISTERED_VARIABLES = "select mv.pointid, mv.timtag, mv.units, mv.ptdesc, "
			+ "mv.datatype, mv.variable_status "
			+ "from meta_variables mv "
			+ "where mv.logging_required = 'Y' "
			+ "and mv.variable_status = 'REGISTERED_VARIABLE' "
			+ "and mv.obsolete_since_utc is null";

	private static final String UPDATE_REGISTERED_VARIABLE = "update meta_variables set variable_status = "
			+ "'REGISTERED_VARIABLE' where pointid = :id";

	private static final String UPDATE_REGISTERED_ENTITY = "update meta_variables set variable_status = "
			+ "'REGISTERED_ENTITY' where pointid = :id";

	/**
	 * Counts non-obsolete rows with the given name; any count above zero means the name is active.
	 */
	private static final String IS_VARIABLE_ACTIVE = "select count(*) from meta_variables mv "
			+ " where mv.timtag = :timtag "
			+ "   and mv.obsolete_since_utc is null";

	/**
	 * Removes a row only if it is already marked obsolete, so an active row with the same name is
	 * never touched.
	 */
	private static final String DELETE_VARIABLE = "delete from meta_variables mv "
			+ " where mv.timtag = :timtag"
			+ " and mv.obsolete_since_utc is not null";

	/**
	 * Copies pointid and the new name from the change row and stamps them with the given validity
	 * start.
	 */
	private static final String INSERT_VARIABLE_NAME_STAMP = "insert into meta_variables_name_stamps (pointid, timtag, valid_from) "
			+ "  select pointid, new_name, :validFrom "
			+ "  from variable_changes "
			+ "  where change_id = :changeId";

	private static final String TIMTAG_COL = "timtag";

	/**
	 * Only a datatype equal to "String", ignoring case, maps to TEXT; any other value, null
	 * included, maps to NUMERIC. For example, "string" gives TEXT and "Double" gives NUMERIC.
	 */
	private static final Function<String, VariableDeclaredType> DATATYPE_TO_DECLARED_TYPE = s ->
			"String".equalsIgnoreCase(s) ? VariableDeclaredType.TEXT : VariableDeclaredType.NUMERIC;

	private final NamedParameterJdbcTemplate jdbcTemplate;

	@Autowired
	public VariableDAOImpl(NamedParameterJdbcTemplate template) {
		this.jdbcTemplate = template;
	}

	@Override
	public Collection<VariableChange> getVariableChanges() {
		// The IN list expands to both status names, and the change mapper builds one
		// VariableChange per row.
		return jdbcTemplate
				.query(GET_VARIABLE_CHANGES, Collections
						.singletonMap("statuses", Arrays.asList(VariableChangeStatus.LOCKED.name(),
								VariableChangeStatus.ERROR.name())), CHANGE_MAPPER);
	}

	@Override
	@Transactional
	public void updateVariableChanges(Collection<VariableUpdate> updates) {
		// A null or empty collection returns without touching the database.
		if (CollectionUtils.isEmpty(updates)) {
			return;
		}
		// meta_variables rows are rewritten first, only for DONE updates, and then every update's
		// status row is written. Both statements run inside the one transaction.
		batchUpdateOf(
				() -> updates.stream().filter(u -> VariableChangeStatus.DONE.name().equals(u.getStatus()))
						.collect(Collectors.toList()), UPDATE_VARIABLE);
		batchUpdateOf(() -> updates, UPDATE_VARIABLE_CHANGES);
	}

	/**
	 * Builds one parameter source per element from its bean properties and sends them all as a
	 * single JDBC batch; an empty collection sends nothing.
	 */
	private <T> void batchUpdateOf(Supplier<Collection<T>> supplier, String query) {
		Collection<T> data = supplier.get();
		if (CollectionUtils.isEmpty(data)) {
			return;
		}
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

	@Override
	@Transactional
	public void updateRegisteredVariables(Collection<LocalVariable> variables) {
		// Writes only the variables whose status a successful registration switched to
		// REGISTERED_VARIABLE; the rest keep their stored status.
		batchUpdateOf(
				() -> variables.stream().filter(v -> VariableStatus.REGISTERED_VARIABLE.equals(v.getStatus()))
						.collect(Collectors.toList()),
				UPDATE_REGISTERED_VARIABLE);
	}

	@Override
	@Transactional
	public void updateRegisteredVariablesAsRegisteredEntities(List<LocalVariable> variables) {
		// Writes back only the variables demoted to REGISTERED_ENTITY, which makes the candidate
		// query return them again.
		batchUpdateOf(
				() -> variables.stream().filter(v -> VariableStatus.REGISTERED_ENTITY.equals(v.getStatus()))
						.collect(Collectors.toList()),
				UPDATE_REGISTERED_ENTITY);
	}

	@Override
	public boolean isVariableActive(String variableName) {
		Integer count = jdbcTemplate.queryForObject(IS_VARIABLE_ACTIVE,
				Collections.singletonMap(TIMTAG_COL, variableName), Integer.class);

		return count > 0;
	}

	@Override
	@Transactional
	public boolean deleteObsoleteVariable(String variableName) {
		// Returns false only when more than one row was deleted; zero rows, meaning nothing
		// obsolete under that name, still counts as success.
		int removed = jdbcTemplate.update(DELETE_VARIABLE,
				Collections.singletonMap(TIMTAG_COL, variableName));
		return removed == 0 || removed == 1;
	}

	@Override
	@Transactional
	public void insertVariableNameStamp(Long changeId, Instant atStamp) {
		// changeId selects the change row to copy from, and the instant is converted to an SQL
		// Timestamp for valid_from.
		Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
				.put("changeId", changeId)
				.put("validFrom", Timestamp.from(atStamp))
				.build();
		jdbcTemplate.update(INSERT_VARIABLE_NAME_STAMP, params);
	}

	/**
	 * Keeps new_datatype verbatim and also derives the declared type from it.
	 */
	private static class ChangeMapper implements RowMapper<VariableChange> {

		@Override
		public VariableChange mapRow(ResultSet rs, int rowNum) throws SQLException {
			return VariableChange.builder()
					.changeId(rs.getLong("change_id"))
					.oldName(rs.getString("old_name"))
					.newName(rs.getString("new_name"))
					.unit(rs.getString("new_unit"))
					.description(rs.getString("new_description"))
					.datatype(rs.getString("new_datatype"))
					.declaredType(DATATYPE_TO_DECLARED_TYPE.apply(rs.getString("new_datatype")))
					.build();
		}
	}

	/**
	 * VariableStatus.valueOf needs the stored status to match an enum constant exactly; both
	 * queries filter on constant names. The datatype column is read only to derive the declared
	 * type.
	 */
	private static class VariableMapper implements RowMapper<LocalVariable> {

		@Override
		public LocalVariable mapRow(ResultSet rs, int rowNum) throws SQLException {
			return LocalVariable.builder()
					.id(rs.getLong("pointid"))
					.name(rs.getString("timtag"))
					.unit(rs.getString("units"))
					.description(rs.getString("ptdesc"))
					.status(VariableStatus.valueOf(rs.getString("variable_status")))
					.declaredType(DATATYPE_TO_DECLARED_TYPE.apply(rs.getString("datatype")))
					.build();
		}
	}
}
