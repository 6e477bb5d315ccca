/*
 * Finds or creates the entity for each published record, answering from a local cache when it can.
 * Both findOrCreateEntityFor variants build a request without the time, and findOrCreate uses that
 * request as the cache key. A cached entity is returned only if the record time lies within its
 * first history entry. Otherwise findOrCreate checks that the system exists, asks the service with
 * the time added and stores the answer. updateEntities goes through change, which calls
 * clearCache; the override here empties both caches after each update, successful or not.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.EntityHistory;
import cern.nxcals.api.domain.KeyValues;
import cern.nxcals.api.extraction.metadata.feign.EntityClient;
import cern.nxcals.api.extraction.metadata.feign.FindOrCreateEntityRequest;
import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.internal.extraction.metadata.InternalEntityService;
import cern.nxcals.internal.extraction.metadata.InternalSystemSpecService;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Instant;
import java.util.Set;

import lombok.NonNull;

/**
 * Entities. A publisher asks for the entity of every record, so the entity found or created for a
 * request (everything but the time) is kept and reused while the record time falls within its first
 * history entry; any other time asks the service again. updateEntities clears both caches.
 */
class EntityProvider extends AbstractProvider<Entity, EntityClient, Entities> implements InternalEntityService {
    private final InternalSystemSpecService systemSpecService;
    /**
     * Unlike the base cache, this one has no expiry, only a size bound. An entry is replaced when
     * a record time falls outside its validity.
     */
    private final Cache<FindOrCreateEntityRequest, Entity> entities = CacheBuilder.newBuilder()
            .maximumSize(100_000).build();

    EntityProvider(EntityClient httpClient, @NonNull InternalSystemSpecService systemSpecService) {
        super(httpClient);
        this.systemSpecService = systemSpecService;
    }

    @Override
    public Set<Entity> updateEntities(@NonNull Set<Entity> entitySet) {
        return change(() -> getHttpClient().updateEntities(entitySet));
    }

    @Override
    protected void clearCache() {
        super.clearCache();
        // Without this, updateEntities would leave entities with their old state in the
        // find-or-create cache.
        entities.invalidateAll();
    }

    @Override
    public Entity findOrCreateEntityFor(long systemId, @NonNull KeyValues entityKeyValues,
            @NonNull KeyValues partitionKeyValues, @NonNull String recordFieldDefinitions, long recordTimestamp) {
        return findOrCreate(FindOrCreateEntityRequest.builder().systemId(systemId)
                .entityKeyValues(entityKeyValues.getKeyValues()).partitionKeyValues(partitionKeyValues.getKeyValues())
                .schema(recordFieldDefinitions), recordTimestamp);
    }

    @Override
    public Entity findOrCreateEntityFor(long systemId, long entityId, long partitionId,
            @NonNull String recordFieldDefinitions, long recordTimestamp) {
        return findOrCreate(FindOrCreateEntityRequest.builder().systemId(systemId).entityId(entityId)
                .partitionId(partitionId).schema(recordFieldDefinitions), recordTimestamp);
    }

    private Entity findOrCreate(FindOrCreateEntityRequest.FindOrCreateEntityRequestBuilder request, long timestamp) {
        // The key is built before the time is set, so records of one entity at different times
        // share one key.
        FindOrCreateEntityRequest key = request.build();
        Entity cached = entities.getIfPresent(key);
        // Example: the cached history is valid from T with no end. A record at T plus one second
        // hits the cache, while one before T goes to the service.
        if (cached != null && isValidAt(cached.getFirstEntityHistory(), timestamp)) {
            return cached;
        }
        // An unknown system id fails here, before any find-or-create call to the service.
        if (!systemSpecService.findById(key.getSystemId()).isPresent()) {
            throw new IllegalArgumentException("No system with id " + key.getSystemId());
        }
        // Setting the time on the same builder now does not alter the key object built earlier.
        Entity entity = getHttpClient().findOrCreateEntityFor(request.recordTimestamp(timestamp).build());
        // put replaces any earlier entry for the key, so the cache holds the latest answer from
        // the service.
        entities.put(key, entity);
        return entity;
    }

    // Record timestamps are nanoseconds since the epoch.
    private static boolean isValidAt(EntityHistory history, long timestamp) {
        // Without a history or a start stamp the cached entity cannot be checked, so it counts as
        // invalid.
        if (history == null || history.getValidFromStamp() == null) {
            return false;
        }
        // Passing the nanoseconds as the adjustment normalizes them, for example 1_500_000_000
        // becomes 1 second plus 500 ms.
        Instant time = Instant.ofEpochSecond(0, timestamp);
        // The range is half open: the start is included, the end excluded, and a null end means
        // still valid.
        return !time.isBefore(history.getValidFromStamp())
                && (history.getValidToStamp() == null || time.isBefore(history.getValidToStamp()));
    }
}
