/*
 * Fetches one group's variable values from a named source table for a checked window and a
 * timestamp window.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.producer.model.VariableData;

import java.sql.SQLException;
import java.time.Instant;
import java.util.Collection;

public interface StoredProcedureBatchDAO {

	Collection<VariableData> getBatch(int groupId, String tableName, Instant checkedFrom, Instant checkedTo, Instant from, Instant to) throws SQLException;
}
