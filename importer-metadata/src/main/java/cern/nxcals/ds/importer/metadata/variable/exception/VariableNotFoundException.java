/*
 * Unchecked exception signalling that a variable looked up by name does not exist. It can
 * optionally wrap a cause.
 */
package cern.nxcals.ds.importer.metadata.variable.exception;

public class VariableNotFoundException extends RuntimeException {
    private static final long serialVersionUID = -7682014087900795780L;

    public VariableNotFoundException(String msg) {
        super(msg);
    }

    public VariableNotFoundException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
