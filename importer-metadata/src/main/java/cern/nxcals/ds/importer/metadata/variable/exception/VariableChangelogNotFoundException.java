/*
 * Unchecked exception thrown when no changelog matches a variable rename. It can optionally wrap a
 * cause.
 */
package cern.nxcals.ds.importer.metadata.variable.exception;

public class VariableChangelogNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 2394325333890616154L;

    public VariableChangelogNotFoundException(String msg) {
        super(msg);
    }

    public VariableChangelogNotFoundException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
