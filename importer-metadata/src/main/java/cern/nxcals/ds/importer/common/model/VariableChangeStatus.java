package cern.nxcals.ds.importer.common.model;

/**
 * State of a variable change row, stored by name: NEW when requested, LOCKED once the producer has
 * locked the variable, then DONE or ERROR after the metadata program applied it.
 */
public enum VariableChangeStatus {
    NEW,
    LOCKED,
    DONE,
    ERROR
}
