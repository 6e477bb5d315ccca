package cern.nxcals.ds.importer.common.model;

/**
 * How a value deadband is applied: ABS as an absolute difference, REL as a fraction of the last
 * logged value.
 */
public enum DeadbandType {
    ABS,
    REL
}
