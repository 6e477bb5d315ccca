package cern.nxcals.api.extraction.data.builders.fluent;

import java.util.function.Function;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * A step of a query chain: records its part in the query data and hands the data to the next stage N;
 * T is what the chain builds.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
abstract class Stage<N, T> {
    @NonNull
    final QueryData<T> data;
    @NonNull
    private final Function<QueryData<T>, N> next;

    N next() {
        return next.apply(data);
    }
}
