package cern.nxcals.api.ingestion;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Publishes values of a caller's type as records of one system. Get one from {@link PublisherFactory}.
 *
 * @param <V> the caller's value type, converted to a record by the converter the publisher was made with
 */
public interface Publisher<V> extends AutoCloseable {

    /**
     * Publishes the value on the executor. The future completes when the data sink has taken the record,
     * or exceptionally with the reason it was rejected or could not be sent.
     */
    CompletableFuture<Result> publishAsync(V value, Executor executor);

    @Override
    void close();
}
