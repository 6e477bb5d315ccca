/*
 * Stand-in for the outside record type cern.cmw.datax.ImmutableData: only the members this project calls.
 */
package cern.cmw.datax;

/**
 * A record of named, typed entries.
 */
public interface ImmutableData {
}
