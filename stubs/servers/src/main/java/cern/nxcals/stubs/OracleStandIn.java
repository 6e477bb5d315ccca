/* Stand-in for the Oracle databases (TIM, WinCC OA): an H2 TCP server in Oracle mode, loaded with the programs' schema files. */
package cern.nxcals.stubs;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.h2.tools.RunScript;
import org.h2.tools.Server;

/**
 * Serves one in-memory database per {@code oracle.NAME.schema} setting at
 * {@code jdbc:h2:tcp://localhost:PORT/mem:NAME;MODE=Oracle}, with the user and password of the settings.
 * A schema file is taken from the classpath by its file name (a program's main resource in its
 * tests), else from its path relative to the working folder or one of its parents.
 */
@Slf4j
public class OracleStandIn implements StandIn {
    private static final Pattern SCHEMA_KEY = Pattern.compile("oracle\\.(\\w+)\\.schema");

    @Override
    public AutoCloseable start(Properties settings) throws Exception {
        List<Connection> databases = new ArrayList<>();
        for (String key : settings.stringPropertyNames()) {
            Matcher matcher = SCHEMA_KEY.matcher(key);
            if (matcher.matches()) {
                databases.add(load(matcher.group(1), settings.getProperty(key), settings));
            }
        }
        String port = settings.getProperty("oracle.port");
        Server server = Server.createTcpServer("-tcpPort", port, "-tcpDaemon").start();
        log.info("Oracle stand-in on {}", server.getURL());
        return () -> {
            server.stop();
            for (Connection connection : databases) {
                try (Statement statement = connection.createStatement()) {
                    statement.execute("shutdown");
                }
            }
        };
    }

    private Connection load(String name, String schema, Properties settings) throws Exception {
        // The database lives as long as this JVM; the TCP server serves it under mem:NAME.
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1",
                settings.getProperty("oracle.user"), settings.getProperty("oracle.password"));
        try (Statement statement = connection.createStatement()) {
            statement.execute("create alias if not exists numtodsinterval for '" + getClass().getName() + ".numToDsInterval'");
        }
        try (Reader reader = open(schema)) {
            RunScript.execute(connection, reader);
        }
        log.info("Loaded database {} from {}", name, schema);
        return connection;
    }

    private static Reader open(String schema) throws Exception {
        String fileName = Paths.get(schema).getFileName().toString();
        InputStream resource = OracleStandIn.class.getResourceAsStream("/" + fileName);
        if (resource != null) {
            return new InputStreamReader(resource, StandardCharsets.UTF_8);
        }
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path file = dir.resolve(schema);
            if (Files.isRegularFile(file)) {
                return Files.newBufferedReader(file, StandardCharsets.UTF_8);
            }
        }
        throw new IllegalStateException("Schema file " + schema + " not found on the classpath nor below the working folder or its parents");
    }

    /**
     * Oracle's NUMTODSINTERVAL(n, unit): n days, hours, minutes or seconds as a day-to-second interval.
     */
    public static Duration numToDsInterval(double amount, String unit) {
        Duration one = ChronoUnit.valueOf(unit.toUpperCase() + "S").getDuration();
        return Duration.ofNanos(Math.round(amount * one.toNanos()));
    }
}
