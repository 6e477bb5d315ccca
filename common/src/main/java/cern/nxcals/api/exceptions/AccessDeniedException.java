package cern.nxcals.api.exceptions;

/**
 * The remote service refused the call for the authenticated user (HTTP 403).
 */
public class AccessDeniedException extends RuntimeException {
    public AccessDeniedException(String message) {
        super(message);
    }
}
