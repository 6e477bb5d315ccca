package cern.nxcals.ds.importer.metadata.variable.exception;

/**
 * Unchecked; thrown when a variable cannot be registered, e.g. its entity is missing.
 */
public class VariableRegistrationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public VariableRegistrationException(String msg) {
        super(msg);
    }
}
