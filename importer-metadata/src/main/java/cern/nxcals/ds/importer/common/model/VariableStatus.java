package cern.nxcals.ds.importer.common.model;

/**
 * Registration state of a local variable, stored by name in the variable_status column: NEW until
 * its entity exists, REGISTERED_ENTITY until the variable is registered, then REGISTERED_VARIABLE.
 */
public enum VariableStatus {
    NEW,
    REGISTERED_ENTITY,
    REGISTERED_VARIABLE
}
