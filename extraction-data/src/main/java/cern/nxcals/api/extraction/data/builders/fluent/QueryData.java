/*
 * Holds what the stages of one chain set through package-private setters, and hands itself to the
 * producer on build; the producer decides what the chain returns.
 */
package cern.nxcals.api.extraction.data.builders.fluent;

import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.common.domain.QueryDataCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * What the stages of one query chain collect; the producer turns it into the query's result.
 */
@RequiredArgsConstructor
public class QueryData<T> {
    /**
     * Receives this whole object, so it can read the getters and toQueryDataCriteria.
     */
    @NonNull
    private final Function<QueryData<T>, T> producer;
    @Getter
    private String system;
    @Getter
    private TimeWindow timeWindow;
    /**
     * Column alias to the field names that fill it.
     */
    @Getter
    private Map<String, List<String>> aliasFields = Collections.emptyMap();
    private final List<String> variables = new ArrayList<>();
    private final List<Map<String, Object>> entities = new ArrayList<>();
    @Getter
    private boolean variableSearch;

    void setSystem(@NonNull String system) {
        this.system = system;
    }

    void setTimeWindow(@NonNull TimeWindow timeWindow) {
        this.timeWindow = timeWindow;
    }

    /**
     * The map is copied and wrapped as unmodifiable, so later changes to the caller's map do not
     * reach the query.
     */
    void setAliasFields(@NonNull Map<String, List<String>> aliasFields) {
        this.aliasFields = Collections.unmodifiableMap(new HashMap<>(aliasFields));
    }

    void setVariableSearch(boolean variableSearch) {
        this.variableSearch = variableSearch;
    }

    void addVariable(@NonNull String variableName) {
        variables.add(variableName);
    }

    void addEntity(@NonNull Map<String, Object> keyValues) {
        // Each call copies the key values, so a caller reusing one map for several entities still
        // gets separate entries.
        entities.add(new HashMap<>(keyValues));
    }

    T build() {
        return producer.apply(this);
    }

    /**
     * Only system, window, variables and entities go into the criteria; aliases and the
     * variable-search flag are read through their getters.
     */
    public QueryDataCriteria toQueryDataCriteria() {
        return QueryDataCriteria.builder().systemName(system).timeWindow(timeWindow).variables(variables)
                .entities(entities).build();
    }
}
