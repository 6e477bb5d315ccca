package cern.nxcals.api.ingestion;

/**
 * Where publishers send their records.
 *
 * @param <T> the data it sends
 * @param <C> the callback it tells once sending has ended
 */
public interface DataSink<T, C> {
    /**
     * Sends the data asynchronously and calls the callback when done, also when sending fails.
     */
    void send(T data, C callback);
}
