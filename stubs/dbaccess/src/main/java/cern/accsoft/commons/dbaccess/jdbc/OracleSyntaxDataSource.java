/* Stand-in for the Oracle-only SQL that cern.accsoft.commons.dbaccess data sources run: rewritten for H2, NXCALS_DATA_GET.get_data run here. */
package cern.accsoft.commons.dbaccess.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * Hands out connections whose statements see {@code x is [not] nan} and {@code x is [not] infinite}
 * as comparisons H2 knows, and whose calls of {@code NXCALS_DATA_GET.get_data} run
 * {@link NxcalsDataGetProcedure}.
 */
class OracleSyntaxDataSource extends DelegatingDataSource {
    private static final Pattern IS_NAN = Pattern.compile("([\\w.]+)\\s+is\\s+(not\\s+)?nan\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern IS_INFINITE = Pattern.compile("([\\w.]+)\\s+is\\s+(not\\s+)?infinite\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern GET_DATA = Pattern.compile("\\bNXCALS_DATA_GET\\.get_data\\b", Pattern.CASE_INSENSITIVE);

    OracleSyntaxDataSource(DataSource target) {
        super(target);
    }

    @Override
    public Connection getConnection() throws SQLException {
        return wrap(super.getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return wrap(super.getConnection(username, password));
    }

    static String toH2(String sql) {
        // Only a plain or dotted name before IS [NOT] NAN or INFINITE is rewritten, and string
        // literals are rewritten too, whereas Oracle takes any numeric expression there.
        String h2 = IS_NAN.matcher(sql).replaceAll(m -> m.group(1) + (m.group(2) == null ? " = " : " <> ")
                + "cast('NaN' as double precision)");
        return IS_INFINITE.matcher(h2).replaceAll(m -> m.group(1) + (m.group(2) == null ? " in " : " not in ")
                + "(cast('Infinity' as double precision), cast('-Infinity' as double precision))");
    }

    private static Connection wrap(Connection target) {
        return proxy(Connection.class, (connection, method, args) -> {
            String name = method.getName();
            if (name.equals("prepareCall") && GET_DATA.matcher((String) args[0]).find()) {
                return NxcalsDataGetProcedure.prepare(target, (Connection) connection);
            }
            Object result = invoke(target, method, rewriteFirst(args, name.startsWith("prepare") || name.equals("nativeSQL")));
            return name.equals("createStatement") ? wrap((Statement) result) : result;
        });
    }

    private static Statement wrap(Statement target) {
        // getConnection on a wrapped statement returns the raw connection, not the proxy that made
        // it, which is what JDBC would return.
        return proxy(Statement.class, (statement, method, args) ->
                invoke(target, method, rewriteFirst(args, method.getName().startsWith("execute") || method.getName().equals("addBatch"))));
    }

    private static Object[] rewriteFirst(Object[] args, boolean sqlFirst) {
        if (sqlFirst && args != null && args.length > 0 && args[0] instanceof String) {
            args[0] = toH2((String) args[0]);
        }
        return args;
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(OracleSyntaxDataSource.class.getClassLoader(), new Class<?>[] { type }, handler));
    }
}
