package cern.nxcals.api.exceptions;

/**
 * The remote service refused a change that conflicts with the stored data (HTTP 409), for example a
 * name that is already taken. Repeating the call does not help.
 */
public class FatalDataConflictRuntimeException extends RuntimeException {
    public FatalDataConflictRuntimeException(String message) {
        super(message);
    }
}
