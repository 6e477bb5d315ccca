package cern.nxcals.api.extraction.data.exceptions;

/**
 * Thrown when the schemas that must end in one column cannot be promoted to a common one.
 */
public class IncompatibleSchemaPromotionException extends RuntimeException {
    public IncompatibleSchemaPromotionException(String message) {
        super(message);
    }

    public IncompatibleSchemaPromotionException(String message, Throwable cause) {
        super(message, cause);
    }
}
