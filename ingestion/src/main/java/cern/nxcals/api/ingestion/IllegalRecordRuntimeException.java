package cern.nxcals.api.ingestion;

/**
 * Runtime exception thrown when there is a record that
 * cannot be ingested.
 */
public class IllegalRecordRuntimeException extends RuntimeException {

    public IllegalRecordRuntimeException(String message) {
        super(message);
    }

    /**
     * The cause's toString becomes this exception's message.
     */
    public IllegalRecordRuntimeException(IllegalArgumentException e) {
        super(e);
    }
}
