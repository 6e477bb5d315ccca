package cern.nxcals.api.ingestion;

/**
 * Told by a data sink how sending one record ended: with a result, or with the exception that stopped it.
 */
@FunctionalInterface
public interface DefaultCallback {
    void accept(Result result, Exception exception);
}
