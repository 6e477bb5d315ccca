/* Stand-in for cern.accsoft.commons.dbaccess.jdbc.DataSourceManager: data sources named in a tnsnames.ora, on the Oracle stand-in (H2 in Oracle mode). */
package cern.accsoft.commons.dbaccess.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.core.io.Resource;

/**
 * Reads the net service names of a tnsnames.ora and gives a pooled data source for one of them: the
 * database SERVICE_NAME that the Oracle stand-in serves at HOST:PORT.
 */
public class DataSourceManager {
    private static final Pattern ENTRY = Pattern.compile("([A-Za-z][\\w.]*)\\s*=\\s*\\(");

    /**
     * The net service names that the programs connect to.
     */
    public enum DataSourceIdentifier {
        WINCCOA
    }

    private final Map<String, String> descriptions = new HashMap<>();

    public DataSourceManager(Resource tnsnamesOra) {
        String text;
        try (InputStream in = tnsnamesOra.getInputStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)#.*$", "");
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + tnsnamesOra, e);
        }
        // Each entry is NAME = ( ... ) with balanced parentheses; the search goes on after its end.
        Matcher entry = ENTRY.matcher(text);
        int from = 0;
        while (entry.find(from)) {
            int depth = 0;
            int end = entry.end() - 1;
            do {
                if (end == text.length()) {
                    throw new IllegalArgumentException("Unbalanced parentheses in " + tnsnamesOra + " at " + entry.group(1));
                }
                char c = text.charAt(end++);
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            } while (depth > 0);
            descriptions.put(entry.group(1).toUpperCase(), text.substring(entry.end() - 1, end));
            from = end;
        }
    }

    public DataSource getDataSourceFor(DataSourceIdentifier id, DataSourceProperties properties) {
        String description = descriptions.get(id.name());
        if (description == null) {
            throw new IllegalArgumentException("No entry " + id + " in the tnsnames.ora, only " + descriptions.keySet());
        }
        String url = "jdbc:h2:tcp://" + valueOf(description, "HOST") + ":" + valueOf(description, "PORT") + "/mem:"
                + valueOf(description, "SERVICE_NAME") + ";MODE=Oracle;NON_KEYWORDS=VALUE";
        return new OracleSyntaxDataSource(JdbcConnectionPool.create(url, properties.getUser(), properties.getPassword()));
    }

    private static String valueOf(String description, String key) {
        Matcher matcher = Pattern.compile("\\(\\s*" + key + "\\s*=\\s*([^)\\s]+)\\s*\\)", Pattern.CASE_INSENSITIVE)
                .matcher(description);
        if (!matcher.find()) {
            throw new IllegalArgumentException("No " + key + " in " + description);
        }
        return matcher.group(1);
    }
}
