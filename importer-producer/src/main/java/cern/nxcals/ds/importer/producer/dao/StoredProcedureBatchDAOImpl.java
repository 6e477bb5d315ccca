/*
 * Calls the stored procedure NXCALS_DATA_GET.get_data through Spring's StoredProcedure and turns
 * its array outputs into VariableData objects. The constructor declares six inputs and three
 * outputs and then compiles. getBatch binds the instants as Timestamps and executes the call.
 * getData returns an empty list when the reported count is zero. Otherwise it builds one builder
 * per element id from the variables array, attaches values from the data array, and builds only
 * the variables that received at least one value.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.model.VariableValue;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import oracle.jdbc.OracleArray;
import oracle.jdbc.OracleTypes;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.object.StoredProcedure;

public class StoredProcedureBatchDAOImpl extends StoredProcedure implements StoredProcedureBatchDAO {
	private static final Logger log = LoggerFactory.getLogger(StoredProcedureBatchDAOImpl.class);

	public static final String PROCEDURE_NAME = "NXCALS_DATA_GET.get_data";

	public static final String CHECKED_FROM_IN_PARAM = "i_checked_from";
	public static final String CHECKED_TO_IN_PARAM = "i_checked_to";
	public static final String TS_FROM_IN_PARAM = "i_ts_from";
	public static final String TS_TO_IN_PARAM = "i_ts_to";
	public static final String RDB_SOURCE_IN_PARAM = "i_rdb_source";
	public static final String GROUP_ID_IN_PARAM = "i_group_id";

	public static final String DATA_OUT_PARAM = "o_data";
	public static final String VARS_OUT_PARAM = "o_vars";
	public static final String NUM_VALUES_OUT_PARAM = "o_num_values";


	/**
	 * Spring places each parameter in the generated call in declaration order, so this order must
	 * follow the procedure's signature.
	 */
	public StoredProcedureBatchDAOImpl(DataSource ds) {
		super(ds, PROCEDURE_NAME);

		declareParameter(new SqlParameter(CHECKED_FROM_IN_PARAM, Types.TIMESTAMP));
		declareParameter(new SqlParameter(CHECKED_TO_IN_PARAM, Types.TIMESTAMP));
		declareParameter(new SqlParameter(TS_FROM_IN_PARAM, Types.TIMESTAMP));
		declareParameter(new SqlParameter(TS_TO_IN_PARAM, Types.TIMESTAMP));
		declareParameter(new SqlParameter(RDB_SOURCE_IN_PARAM, Types.VARCHAR));
		declareParameter(new SqlParameter(GROUP_ID_IN_PARAM, Types.NUMERIC));

		// The outputs are Oracle collection types named by type name, so the driver can return
		// them as java.sql.Array.
		declareParameter(new SqlOutParameter(DATA_OUT_PARAM, OracleTypes.ARRAY, "DN_DATA_TABLE_TYPE"));
		declareParameter(new SqlOutParameter(VARS_OUT_PARAM, OracleTypes.ARRAY, "DN_VARS_TABLE_TYPE"));
		declareParameter(new SqlOutParameter(NUM_VALUES_OUT_PARAM, Types.NUMERIC));

		// After compile, further declareParameter calls are rejected.
		compile();
	}

	@Override
	public Collection<VariableData> getBatch(int groupId, String tableName, Instant checkedFrom, Instant checkedTo,
			Instant from, Instant to) throws SQLException {

		// The keys must equal the declared parameter names. Timestamp.from throws on a null
		// instant, so all four instants are required.
		final Map<String, Object> params = new HashMap<>();
		params.put(CHECKED_FROM_IN_PARAM, Timestamp.from(checkedFrom));
		params.put(CHECKED_TO_IN_PARAM, Timestamp.from(checkedTo));
		params.put(TS_FROM_IN_PARAM, Timestamp.from(from));
		params.put(TS_TO_IN_PARAM, Timestamp.from(to));
		params.put(RDB_SOURCE_IN_PARAM, tableName);
		params.put(GROUP_ID_IN_PARAM, groupId);

		Map<String, Object> results = super.execute(params);

		return getData(results);
	}


	/**
	 * A null result map counts as zero values. The NUMERIC output arrives as a BigDecimal.
	 */
	private long getNumValues(Map<String, Object> results) {
		if (results == null) {
			return 0 ;
		}
		return ((BigDecimal) results.get(NUM_VALUES_OUT_PARAM)).longValue();
	}

	/**
	 * Keyed by element id. computeIfAbsent keeps the first variable row for an element and ignores
	 * later rows with the same id. An unknown status string makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Map<BigDecimal,  Pair<VariableData.VariableDataBuilder, List<VariableValue>>> getVariablesMap(Map<String, Object> results) throws SQLException {

		Map<BigDecimal, Pair<VariableData.VariableDataBuilder, List<VariableValue>>> variableBuilders = new HashMap<>();
		Array varrayVar = (OracleArray) results.get(VARS_OUT_PARAM);
		Object[] variablesArray = (Object[]) varrayVar.getArray();
		//  GROUP, VARIABLE_ID, ELEMENT_ID, NAME, VARIABLE_STATUS
		for (Object obj : variablesArray) {
			Struct st = (Struct) obj;
			Object[] o = st.getAttributes();
			String applicationArcgroup = (String) o[0];
			BigDecimal variableId = (BigDecimal) o[1];
			BigDecimal elementId  = (BigDecimal) o[2];
			String variableName = (String)o[3];
			String variableStatus = (String)o[4];

			variableBuilders.computeIfAbsent(elementId, k-> {
				VariableData.VariableDataBuilder builder = VariableData.builder()
						.variableId(variableId.longValue())
						.name(variableName)
						.group(applicationArcgroup)
						.status(VariableStatus.valueOf(variableStatus));
				return Pair.of(builder, new LinkedList<>());
			});

		}

		return variableBuilders;
	}

	/**
	 * Values are appended in array order. A null value is skipped before the lookup, so a null for
	 * an unknown element does not fail, but a non-null value for an unknown element aborts the
	 * whole batch.
	 */
	private void getValues(Map<String, Object> results,
			               Map<BigDecimal, Pair<VariableData.VariableDataBuilder, List<VariableValue>>> variableBuilders)
			throws SQLException {
		Array varrayData = (OracleArray) results.get(DATA_OUT_PARAM);
		Object[] valuesArray = (Object[]) varrayData.getArray();

		//  ELEMENT_ID, TIMESTAMP, VALUE
		for (Object obj : valuesArray) {
			Struct st = (Struct) obj;
			Object[] o = st.getAttributes();
			BigDecimal elementId = (BigDecimal) o[0];
			Instant instant = ((Timestamp) o[1]).toInstant();
			Double value = (Double) o[2];

			if (value == null) {
				log.debug("Received null data value fro elementId {} at {}, skipping", elementId, instant);

				continue;
			} else if (!variableBuilders.containsKey(elementId)) {
                throw  new DataAccessResourceFailureException(String.format("There is no variable info for elementId: %d  but data values received, Value %s, At: %s",
                                                               elementId.longValue(), value, instant));
            }

			variableBuilders.get(elementId)
					.getRight()
					.add(new VariableValue(value, instant));
		}

	}


	private Collection<VariableData> getData(Map<String, Object> results) throws SQLException {

		// When the count is zero, neither array is read.
		if (getNumValues(results) == 0L) {
			return new ArrayList<>();
		}

		Map<BigDecimal, Pair<VariableData.VariableDataBuilder, List<VariableValue>>> variableBuilders = getVariablesMap(results);

		getValues(results, variableBuilders);


		// Variables whose values were all null or absent are dropped; for example, three variables
		// where one has only nulls yield two results. The output order follows HashMap iteration.
		return variableBuilders.values()
				.stream()
				.filter(t -> !t.getRight().isEmpty())
				.map(t -> t.getLeft().values(t.getRight()).build())
				.collect(Collectors.toList());

	}
}
