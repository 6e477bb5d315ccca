/*
 * Publishes each value asynchronously, with conversion, validation, entity resolution and sending
 * all running on the caller's executor. The returned future is completed by the data sink's
 * callback or by any failure along the way. findEntity resolves the target entity from id fields
 * in the record or from encoded key values, and getId reads those ids. The only state is the
 * helper, so close has nothing to release.
 */
package cern.nxcals.api.ingestion;

import cern.cmw.datax.EntryType;
import cern.cmw.datax.ImmutableData;
import cern.cmw.datax.ImmutableEntry;
import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.KeyValues;
import cern.nxcals.common.SystemFields;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor
class PublisherImpl<V> implements Publisher<V> {
    @NonNull
    private final PublisherHelper<V> helper;

    @Override
    public void close() {
    }

    @Override
    public CompletableFuture<Result> publishAsync(V value, Executor executor) {
        // These checks run on the calling thread, so a null executor or value throws at once
        // instead of failing the future.
        Objects.requireNonNull(executor);
        Objects.requireNonNull(value, "Input value must not be null");
        CompletableFuture<Result> result = new CompletableFuture<>();
        executor.execute(() -> {
            // Any exception thrown here, including the one from findEntity, is caught below and
            // turned into an exceptional completion.
            try {
                ImmutableData data = helper.getConverter().apply(value);
                //We do have a limit for large records
                if (data.size() > 1000) {
                    // Same field limit as the buffered path: more than 1000 fields is rejected.
                    result.completeExceptionally(new IllegalRecordRuntimeException(
                            ("Record has " + data.size() + " fields with limit of " + 1000
                                    + ". This large number of fields cannot be processes with Spark at extraction. "
                                    + "Please re-model your data.")));
                    return;
                }

                KeyValues entityKey = helper.getEncoder().encodeEntityKeyValues(data);
                Long timestamp = helper.getEncoder().encodeTimeKeyValues(data);

                if (timestamp == null || timestamp <= 0) {
                    result.completeExceptionally(new IllegalRecordRuntimeException(
                            "Illegal record timestamp for entityKey=" + entityKey + " system id=" + helper
                                    .getSystemId() + " timestamp=" + timestamp));
                    return;
                }

                Entity entity = findEntity(data, entityKey, timestamp);
                // The future stays pending until the sink invokes this callback; a non-null
                // exception takes precedence over the result.
                helper.getDataSink().send(new RecordData(entity, data, timestamp),
                        (res, except) -> {
                            if (except != null) {
                                result.completeExceptionally(except);
                            } else {
                                result.complete(res);
                            }
                        });
            } catch (Exception exception) {
                result.completeExceptionally(exception);
            }
        });
        return result;
    }

    /**
     * Three cases: both id fields present uses the ids directly, no entity id falls back to entity
     * and partition key values, and an entity id without a partition id throws.
     */
    private Entity findEntity(ImmutableData record, KeyValues entityKey, Long timestamp) {
        Long entityId;
        Long partitionId = null;
        // The partition id is read only when an entity id exists, so a record carrying just a
        // partition id takes the key-value path.
        if ((entityId = getId(record, SystemFields.NXC_ENTITY_ID.getValue())) != null) {
            partitionId = getId(record, SystemFields.NXC_PARTITION_ID.getValue());
        }
        if (entityId != null && partitionId != null) {
            return helper.getEntityService()
                    .findOrCreateEntityFor(helper.getSystemId(), entityId, partitionId,
                            helper.getEncoder().encodeRecordFieldDefinitions(record), timestamp);
        } else if (entityId == null) {
            return helper.getEntityService()
                    .findOrCreateEntityFor(helper.getSystemId(), entityKey,
                            helper.getEncoder().encodePartitionKeyValues(record),
                            helper.getEncoder().encodeRecordFieldDefinitions(record), timestamp);
        }

        throw new IllegalRecordRuntimeException(
                "Must have both entityId and partitionId set in a record for entityKey="
                        + entityKey.getKeyValues() + " system id=" + helper.getSystemId() + " timestamp="
                        + timestamp);
    }

    private Long getId(ImmutableData record, String fieldName) {
        ImmutableEntry entry = record.getEntry(fieldName);
        // A missing field yields null; a present one is read as INT64 and cast to Long.
        return entry != null ? (Long) entry.getAs(EntryType.INT64) : null;
    }
}
