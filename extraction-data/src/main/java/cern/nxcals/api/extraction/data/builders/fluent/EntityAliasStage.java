package cern.nxcals.api.extraction.data.builders.fluent;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Names the field aliases, then the first entity by its key values.
 */
public class EntityAliasStage<N, T> extends Stage<N, T> {
    EntityAliasStage(QueryData<T> data, Function<QueryData<T>, N> next) {
        super(data, next);
    }

    /**
     * Each alias names one column filled by whichever of its fields a schema has.
     */
    public EntityAliasStage<N, T> fieldAliases(Map<String, List<String>> aliasFields) {
        data.setAliasFields(aliasFields);
        return this;
    }

    public N keyValues(Map<String, Object> entityKeyValues) {
        data.addEntity(entityKeyValues);
        return next();
    }
}
