package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.extraction.metadata.feign.FeignQuerySupport;
import cern.nxcals.api.extraction.metadata.queries.QueryRSQLVisitor;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;

/**
 * Base of the services: conditions go to the client as RSQL text. findOne keeps what it found for a
 * minute per condition; a miss is never kept (another program may create the object meanwhile), and
 * a provider that changes objects clears its cache after each change, so a lookup right after a
 * change sees the new state.
 */
abstract class AbstractProvider<T, C extends FeignQuerySupport<T>, Q extends QBuilder<Q>> implements Queryable<T, Q> {

    @Getter(AccessLevel.PROTECTED)
    private final C httpClient;
    private final Cache<String, T> cache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES)
            .maximumSize(10_000).build();

    AbstractProvider(@NonNull C httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public Set<T> findAll(@NonNull Condition<Q> condition) {
        return httpClient.findAll(QueryRSQLVisitor.toRSQL(condition));
    }

    @Override
    public Optional<T> findOne(@NonNull Condition<Q> condition) {
        String query = QueryRSQLVisitor.toRSQL(condition);
        T cached = cache.getIfPresent(query);
        if (cached != null) {
            return Optional.of(cached);
        }
        Optional<T> found = findOne(query);
        found.ifPresent(value -> cache.put(query, value));
        return found;
    }

    protected Optional<T> findOneNoCache(@NonNull Condition<Q> condition) {
        return findOne(QueryRSQLVisitor.toRSQL(condition));
    }

    protected void clearCache() {
        cache.invalidateAll();
    }

    /**
     * Makes a change through the client and clears the cache, also when the call fails.
     */
    protected <R> R change(Supplier<R> call) {
        try {
            return call.get();
        } finally {
            clearCache();
        }
    }

    private Optional<T> findOne(String query) {
        Set<T> found = httpClient.findAll(query);
        if (found.size() > 1) {
            throw new IllegalStateException("Expected one result but found " + found.size() + " for " + query);
        }
        return found.stream().findFirst();
    }
}
