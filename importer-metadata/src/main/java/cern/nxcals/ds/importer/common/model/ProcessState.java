package cern.nxcals.ds.importer.common.model;

/**
 * State of a scheduled process, stored by name.
 */
public enum ProcessState {
    SCHEDULED,
    RUNNING,
    STOPPED
}
