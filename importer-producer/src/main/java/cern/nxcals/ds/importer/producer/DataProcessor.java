/*
 * Publishes the records of a batch through one publisher created for the configured system, with
 * the sends running on a fixed thread pool. process starts one future per variable through
 * publish, which converts the variable's values into records and sends each one asynchronously.
 * Each per-variable future resolves to null when all its records were sent, or to an exception
 * naming the variable. process then gathers the non-null results once every variable is done, and
 * close releases the publisher and then the pool when the bean is destroyed.
 */
package cern.nxcals.ds.importer.producer;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.ingestion.Publisher;
import cern.nxcals.api.ingestion.PublisherFactory;
import cern.nxcals.ds.importer.common.Utils;
import cern.nxcals.ds.importer.common.model.VariablePublicationException;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.model.VariableData;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Publishes the records of batches to the platform as records of the configured system.
 */
@Component
public class DataProcessor {
    /**
     * One publisher shared by every call; records pass through unchanged, since the converter
     * already builds them as ImmutableData.
     */
    private final Publisher<ImmutableData> publisher;
    private final ExecutorService executor;

    @Autowired
    public DataProcessor(@Value("${nxcals.system.name}") String systemName,
            @Value("${producer.publishing.threads:4}") int threads) {
        this.publisher = PublisherFactory.newInstance().createPublisher(systemName, Function.identity());
        // The pool size comes from producer.publishing.threads, 4 by default.
        this.executor = Executors.newFixedThreadPool(threads, Utils.createThreadFactory("publisher-%d"));
    }

    /**
     * Publishes the records of every variable of the batch. The future completes once each record is
     * sent or rejected, with one exception for each variable that had a record rejected.
     */
    public CompletableFuture<Collection<VariablePublicationException>> process(BatchDAO.Batch batch,
            DefaultBatchConverter converter) {
        List<CompletableFuture<VariablePublicationException>> results = batch.getBatchData().getData().stream()
                .map(vd -> publish(vd, converter)).collect(Collectors.toList());
        // The per-variable futures carry failures as values, so joining them after allOf does not
        // block. For three variables where only the second had a record rejected, the result holds
        // one exception.
        return CompletableFuture.allOf(results.toArray(new CompletableFuture[0]))
                .thenApply(done -> results.stream().map(CompletableFuture::join).filter(Objects::nonNull)
                        .collect(Collectors.toList()));
    }

    private CompletableFuture<VariablePublicationException> publish(VariableData vd, DefaultBatchConverter converter) {
        try {
            CompletableFuture<?>[] sent = converter.convert(vd).stream()
                    .map(record -> publisher.publishAsync(record, executor)).toArray(CompletableFuture[]::new);
            // allOf reports a failed send wrapped in a CompletionException, so the wrapper is
            // stripped to name the real cause.
            return CompletableFuture.allOf(sent).handle((done, error) -> error == null ? null :
                    new VariablePublicationException(vd.getName(),
                            error instanceof CompletionException && error.getCause() != null ? error.getCause() : error));
        } catch (RuntimeException e) {
            // A conversion error, or an exception thrown while submitting, marks the variable as
            // failed without failing the whole batch.
            return CompletableFuture.completedFuture(new VariablePublicationException(vd.getName(), e));
        }
    }

    @PreDestroy
    public void close() {
        publisher.close();
        // shutdown accepts no new sends but lets the queued ones run.
        executor.shutdown();
    }
}
