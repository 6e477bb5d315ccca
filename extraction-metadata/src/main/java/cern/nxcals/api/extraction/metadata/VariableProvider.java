/*
 * Writes variables by sending each create, update or delete to the client inside the inherited
 * change(...). It returns what the server sends back, so callers get the stored copies with server
 * ids rather than their own input.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.metadata.feign.VariableClient;
import cern.nxcals.api.extraction.metadata.queries.Variables;

import java.util.Set;

import lombok.NonNull;

/**
 * Variables; every change clears the findOne cache.
 */
class VariableProvider extends AbstractProvider<Variable, VariableClient, Variables> implements VariableService {
    VariableProvider(VariableClient httpClient) {
        super(httpClient);
    }

    @Override
    public Variable create(@NonNull Variable variable) {
        // @NonNull throws NullPointerException on a null argument before any request is sent; the
        // same holds for the set and id parameters below.
        return change(() -> getHttpClient().create(variable));
    }

    @Override
    public Variable update(@NonNull Variable variable) {
        return change(() -> getHttpClient().update(variable));
    }

    @Override
    public Set<Variable> createAll(@NonNull Set<Variable> variables) {
        return change(() -> getHttpClient().createAll(variables));
    }

    @Override
    public Set<Variable> updateAll(@NonNull Set<Variable> variables) {
        return change(() -> getHttpClient().updateAll(variables));
    }

    @Override
    public void delete(long variableId) {
        // change takes a lambda that returns a value, so the void client calls return null and
        // that result is dropped.
        change(() -> {
            getHttpClient().delete(variableId);
            return null;
        });
    }

    @Override
    public void deleteAll(@NonNull Set<Long> ids) {
        change(() -> {
            getHttpClient().deleteAll(ids);
            return null;
        });
    }
}
