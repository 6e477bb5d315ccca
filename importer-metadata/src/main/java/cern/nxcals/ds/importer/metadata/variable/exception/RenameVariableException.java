package cern.nxcals.ds.importer.metadata.variable.exception;

/**
 * Unchecked; thrown when a variable cannot be renamed because its new name is taken.
 */
public class RenameVariableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RenameVariableException(String msg) {
        super(msg);
    }
}
