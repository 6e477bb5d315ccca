package cern.nxcals.api.ingestion;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.domain.Entity;

import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Delayed;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * Queues each record for the buffer time, then sends all records that are due together: the entity of
 * each entity, partition and schema key among them is found or created once, and each record is sent on
 * the executor it was published with. Closing sends what is still queued.
 */
class BufferedPublisher<V> implements Publisher<V> {
    private final PublisherHelper<V> helper;
    private final Buffer<DelayedMessage> buffer;
    private final BufferWriter<V> writer;

    BufferedPublisher(PublisherHelper<V> helper, Duration bufferTime, Clock clock) {
        this.helper = helper;
        this.buffer = new Buffer<>(this::sendAll);
        this.writer = new BufferWriter<>(buffer, helper, bufferTime, clock);
    }

    /**
     * Null arguments throw on the calling thread; every later failure is reported through the future.
     */
    @Override
    public CompletableFuture<Result> publishAsync(V value, Executor executor) {
        Objects.requireNonNull(executor);
        Objects.requireNonNull(value, "Input value must not be null");
        CompletableFuture<Result> result = new CompletableFuture<>();
        try {
            writer.put(value, result, executor);
        } catch (RuntimeException exception) {
            result.completeExceptionally(exception);
        }
        return result;
    }

    @Override
    public void close() {
        buffer.close();
    }

    private void sendAll(List<DelayedMessage> messages) {
        Map<List<String>, Entity> entities = new HashMap<>();
        for (DelayedMessage message : messages) {
            EntityData entityData = message.getEntityData();
            try {
                Entity entity = entities.computeIfAbsent(entityData.key(), key -> entityData.getEntitySupplier().get());
                message.getExecutor().execute(() -> send(message, entity));
            } catch (RuntimeException exception) {
                message.getResult().completeExceptionally(exception);
            }
        }
    }

    private void send(DelayedMessage message, Entity entity) {
        CompletableFuture<Result> result = message.getResult();
        try {
            helper.getDataSink().send(new RecordData(entity, message.getData(), message.getEntityData().getTimestamp()),
                    (res, except) -> {
                        if (except != null) {
                            result.completeExceptionally(except);
                        } else {
                            result.complete(res);
                        }
                    });
        } catch (RuntimeException exception) {
            result.completeExceptionally(exception);
        }
    }

    /**
     * A queued record, due when the clock reaches expiredAt.
     */
    @Getter
    @Builder
    static class DelayedMessage implements Delayed {
        private final CompletableFuture<Result> result;
        private final Clock clock;
        private final ImmutableData data;
        private final long expiredAt;
        private final Executor executor;
        private final EntityData entityData;

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(expiredAt - clock.millis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed other) {
            return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
        }
    }

    /**
     * The encoded keys of a queued record and what finds or creates its entity.
     */
    @Getter
    @AllArgsConstructor
    static class EntityData {
        private final String entityKey;
        private final String partitionKey;
        private final String schemaKey;
        private final Long timestamp;
        private final Supplier<Entity> entitySupplier;

        private List<String> key() {
            return Arrays.asList(entityKey, partitionKey, schemaKey);
        }
    }
}
