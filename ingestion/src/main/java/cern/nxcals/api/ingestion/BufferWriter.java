/*
 * Checks each converted record and queues it into a shared buffer for later publishing, along with
 * its entity coordinates and an expiry time. put converts the value through the helper. It rejects
 * oversized or badly timestamped records by failing the caller's future. Otherwise it builds a
 * DelayedMessage that carries that future and the executor, so whatever drains the buffer can
 * complete it.
 */
package cern.nxcals.api.ingestion;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.KeyValues;
import cern.nxcals.api.ingestion.BufferedPublisher.DelayedMessage;
import cern.nxcals.api.ingestion.BufferedPublisher.EntityData;

import java.time.Clock;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class BufferWriter<V> {

    private final Buffer<DelayedMessage> buffer;
    private final PublisherHelper<V> helper;
    private final Duration bufferTime;
    private final Clock clock;

    /**
     * Rejections never throw; they complete the given future exceptionally and return, so nothing
     * reaches the buffer.
     */
    void put(@NonNull V value, @NonNull CompletableFuture<Result> result, @NonNull Executor executor) {

        ImmutableData data = helper.getConverter().apply(value);

        //We do have a limit for large records
        if (data.size() > 1000) {
            // Only records above 1000 fields fail: a record with exactly 1000 passes, one with
            // 1001 is rejected.
            result.completeExceptionally(new IllegalRecordRuntimeException(
                    ("Record has " + data.size() + " fields with limit of " + 1000
                            + ". This large number of fields cannot be processes with Spark at extraction. "
                            + "Please re-model your data.")));
            return;
        }

        Long timestamp = helper.getEncoder().encodeTimeKeyValues(data);

        // Null, zero and negative timestamps are all refused, so 0 fails while 1 is accepted.
        if (timestamp == null || timestamp <= 0) {
            result.completeExceptionally(new IllegalRecordRuntimeException(
                    "Illegal record timestamp for record=" + data.toString(10) + " system id=" + helper.getSystemId()
                            + " timestamp=" + timestamp));
            return;
        }

        EntityData entityData = entityDataOf(data, timestamp);
        // The expiry is the clock's current millis plus the buffer time, e.g. 10_000 with a 2 s
        // buffer gives 12_000.
        DelayedMessage msg = DelayedMessage.builder()
                .result(result)
                .clock(clock)
                .data(data)
                .expiredAt(clock.millis() + bufferTime.toMillis())
                .executor(executor)
                .entityData(entityData)
                .build();

        buffer.push(msg);
    }

    private BufferedPublisher.EntityData entityDataOf(ImmutableData record, Long timestamp) {
        String schemaKey = helper.getEncoder().encodeRecordFieldDefinitions(record);
        KeyValues entityKey = helper.getEncoder().encodeEntityKeyValues(record);
        KeyValues partitionKey = helper.getEncoder().encodePartitionKeyValues(record);
        // The entity lookup is wrapped in a supplier, so no entity service call happens here; it
        // runs only when the supplier is invoked.
        Supplier<Entity> entitySupplier = () -> helper.getEntityService()
                .findOrCreateEntityFor(helper.getSystemId(), entityKey, partitionKey, schemaKey, timestamp);
        return new BufferedPublisher.EntityData(entityKey.toString(), partitionKey.toString(), schemaKey, timestamp,
                entitySupplier);
    }
}
