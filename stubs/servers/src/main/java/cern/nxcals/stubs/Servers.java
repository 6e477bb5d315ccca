/*
 * Stand-in launcher: starts the local replacements of the servers the programs talk to.
 */
package cern.nxcals.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Starts the stand-ins named on the command line, or all of them, and keeps them running. Each
 * takes its port and files from servers.properties, where a system property of the same key wins.
 * Tests start the ones they need once per JVM through {@link #start(String...)}.
 */
public final class Servers {
    private static final Map<String, StandIn> ALL = new LinkedHashMap<>();
    private static final Map<String, AutoCloseable> RUNNING = new HashMap<>();

    static {
        // stand-ins in start order
        ALL.put("metadata", new MetadataStandIn());
        ALL.put("kafka", new KafkaStandIn());
        ALL.put("kdc", new KdcStandIn());
        ALL.put("oracle", new OracleStandIn());
    }

    private Servers() {
    }

    public static void main(String[] args) throws Exception {
        List<String> names = args.length == 0 ? new ArrayList<>(ALL.keySet()) : Arrays.asList(args);
        start(names.toArray(new String[0]));
        System.out.println("Stand-ins running: " + names + " with " + settings());
        Thread.currentThread().join();
    }

    /**
     * Starts each named stand-in that is not running yet in this JVM.
     */
    public static synchronized void start(String... names) throws Exception {
        Properties settings = settings();
        for (String name : names) {
            StandIn standIn = ALL.get(name);
            if (standIn == null) {
                throw new IllegalArgumentException("Unknown stand-in " + name + ", known: " + ALL.keySet());
            }
            if (!RUNNING.containsKey(name)) {
                RUNNING.put(name, standIn.start(settings));
            }
        }
    }

    /**
     * The settings of servers.properties, overridden by system properties of the same keys.
     */
    public static Properties settings() {
        Properties settings = new Properties();
        try (InputStream in = Servers.class.getResourceAsStream("/servers.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        settings.stringPropertyNames().forEach(key -> settings.setProperty(key, System.getProperty(key, settings.getProperty(key))));
        return settings;
    }
}
