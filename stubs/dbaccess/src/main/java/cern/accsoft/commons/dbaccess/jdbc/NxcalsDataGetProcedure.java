/* Stand-in for the NXCALS_DATA_GET.get_data stored procedure of the WinCC OA database, with Oracle collection out parameters. */
package cern.accsoft.commons.dbaccess.jdbc;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleArray;

/**
 * The call {@code get_data(i_checked_from, i_checked_to, i_ts_from, i_ts_to, i_rdb_source, i_group_id,
 * o_data, o_vars, o_num_values)}: the values of the data table i_rdb_source newer than i_ts_from and
 * than the variable's last logged stamp, up to i_ts_to, of the group's variables whose last checked
 * stamp lies between i_checked_from and i_checked_to. o_data holds (element id, stamp, value) in time
 * order with non-finite values as null, o_vars (data table, variable id, element id, name, status) of
 * those variables, o_num_values the number of values.
 */
final class NxcalsDataGetProcedure {
    private static final String DATA_QUERY = "select v.data_table_name, v.variable_id, v.element_id, v.variable_name, "
            + "v.variable_status, d.ts, d.value_number from %s d "
            + "join v_nxcals_transfer_variables v on v.element_id = d.element_id "
            + "where v.data_table_name = ? and v.data_transfer_group_id = ? "
            + "and v.last_checked_utc_stamp between ? and ? "
            + "and d.ts > ? and d.ts > v.last_logged_utc_stamp and d.ts <= ? "
            + "order by d.ts";

    private final Connection target;
    private final Connection owner;
    private final Map<Integer, Object> parameters = new HashMap<>();
    private boolean closed;

    private NxcalsDataGetProcedure(Connection target, Connection owner) {
        this.target = target;
        this.owner = owner;
    }

    static CallableStatement prepare(Connection target, Connection owner) {
        NxcalsDataGetProcedure procedure = new NxcalsDataGetProcedure(target, owner);
        // Every call on the returned statement goes to on(). Unlike a JDBC driver's
        // CallableStatement, methods not listed there throw SQLFeatureNotSupportedException.
        return OracleSyntaxDataSource.proxy(CallableStatement.class, (statement, method, args) -> procedure.on(method, args));
    }

    private Object on(Method method, Object[] args) throws SQLException {
        switch (method.getName()) {
            case "setTimestamp":
            case "setString":
            case "setObject":
                parameters.put((Integer) args[0], args[1]);
                return null;
            // registerOutParameter is accepted and ignored here, and getObject gives outputs
            // without it, whereas JDBC requires out parameters to be registered before execution.
            case "registerOutParameter":
            case "setFetchSize":
            case "setMaxRows":
            case "setQueryTimeout":
            case "clearWarnings":
            case "getWarnings":
            case "getResultSet":
                return null;
            case "execute":
                call();
                return false;
            case "getUpdateCount":
                return -1;
            case "getMoreResults":
                return false;
            case "getObject":
                return parameters.get(args[0]);
            case "getConnection":
                return owner;
            case "close":
                closed = true;
                return null;
            case "isClosed":
                return closed;
            default:
                throw new SQLFeatureNotSupportedException(method.getName() + " on NXCALS_DATA_GET.get_data");
        }
    }

    private void call() throws SQLException {
        String table = (String) parameters.get(5);
        if (table == null || !table.matches("[A-Za-z]\\w*")) {
            throw new SQLException("Not a data table name: " + table);
        }
        List<Object[]> data = new ArrayList<>();
        Map<BigDecimal, Object[]> variables = new LinkedHashMap<>();
        try (PreparedStatement query = target.prepareStatement(String.format(DATA_QUERY, table))) {
            query.setString(1, table);
            query.setObject(2, parameters.get(6));
            for (int i = 1; i <= 4; i++) {
                query.setObject(i + 2, parameters.get(i));
            }
            try (ResultSet rs = query.executeQuery()) {
                while (rs.next()) {
                    BigDecimal elementId = rs.getBigDecimal("element_id");
                    variables.putIfAbsent(elementId, new Object[] { rs.getString("data_table_name"),
                            rs.getBigDecimal("variable_id"), elementId, rs.getString("variable_name"),
                            rs.getString("variable_status") });
                    Double value = rs.getObject("value_number", Double.class);
                    boolean finite = value != null && !value.isNaN() && !value.isInfinite();
                    data.add(new Object[] { elementId, rs.getTimestamp("ts"), finite ? value : null });
                }
            }
        }
        parameters.put(7, array("DN_DATA_TABLE_TYPE", "DN_DATA_TYPE", data));
        parameters.put(8, array("DN_VARS_TABLE_TYPE", "DN_VARS_TYPE", variables.values()));
        parameters.put(9, BigDecimal.valueOf(data.size()));
    }

    private static OracleArray array(String typeName, String elementTypeName, Collection<Object[]> rows) {
        Object[] elements = rows.stream().map(row -> struct(elementTypeName, row)).toArray();
        return OracleSyntaxDataSource.proxy(OracleArray.class, (array, method, args) -> {
            switch (method.getName()) {
                case "getArray":
                    return elements.clone();
                case "getBaseType":
                    return Types.STRUCT;
                case "getBaseTypeName":
                    return elementTypeName;
                case "getSQLTypeName":
                    return typeName;
                case "free":
                    return null;
                case "toString":
                    return typeName + Arrays.toString(elements);
                default:
                    throw new SQLFeatureNotSupportedException(method.getName() + " on " + typeName);
            }
        });
    }

    private static Struct struct(String typeName, Object[] attributes) {
        return OracleSyntaxDataSource.proxy(Struct.class, (struct, method, args) -> {
            switch (method.getName()) {
                case "getAttributes":
                    return attributes.clone();
                case "getSQLTypeName":
                    return typeName;
                case "toString":
                    return typeName + Arrays.toString(attributes);
                default:
                    throw new SQLFeatureNotSupportedException(method.getName() + " on " + typeName);
            }
        });
    }
}
