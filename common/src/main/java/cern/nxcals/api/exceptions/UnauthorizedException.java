package cern.nxcals.api.exceptions;

/**
 * The remote service could not authenticate the caller (HTTP 401).
 */
public class UnauthorizedException extends RuntimeException {
    public UnauthorizedException(String message) {
        super(message);
    }
}
