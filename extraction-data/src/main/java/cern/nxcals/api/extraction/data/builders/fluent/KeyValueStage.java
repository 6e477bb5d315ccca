/*
 * Last stage of an entity query. Each keyValues call adds one more entity to the shared query
 * data, and build hands that data to its producer.
 */
package cern.nxcals.api.extraction.data.builders.fluent;

import java.util.Map;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Names more entities by their key values, and builds.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class KeyValueStage<T> {
    private final QueryData<T> data;

    public KeyValueStage<T> keyValues(Map<String, Object> entityKeyValues) {
        data.addEntity(entityKeyValues);
        return this;
    }

    public T build() {
        return data.build();
    }
}
