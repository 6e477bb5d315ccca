/*
 * Stand-in infrastructure: one server that the programs talk to, replaced by a small local one.
 */
package cern.nxcals.stubs;

import java.util.Properties;

/**
 * A stand-in server, started on a localhost port taken from the settings.
 */
@FunctionalInterface
public interface StandIn {
    /**
     * Starts the server and returns what stops it.
     */
    AutoCloseable start(Properties settings) throws Exception;
}
