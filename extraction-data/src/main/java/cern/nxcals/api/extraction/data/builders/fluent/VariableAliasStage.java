package cern.nxcals.api.extraction.data.builders.fluent;

import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Names the field aliases, then the variables, and builds.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class VariableAliasStage<T> {
    private final QueryData<T> data;

    /**
     * Each alias names one column filled by whichever of its fields a schema has.
     */
    public VariableAliasStage<T> fieldAliases(Map<String, List<String>> aliasFields) {
        data.setAliasFields(aliasFields);
        return this;
    }

    public VariableAliasStage<T> variable(String variableName) {
        data.addVariable(variableName);
        return this;
    }

    public T build() {
        return data.build();
    }
}
