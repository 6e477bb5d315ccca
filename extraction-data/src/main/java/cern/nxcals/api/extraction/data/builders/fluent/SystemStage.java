/*
 * First stage of both chains: records the system name, which QueryData rejects when null, and
 * moves to the next stage.
 */
package cern.nxcals.api.extraction.data.builders.fluent;

import java.util.function.Function;

public class SystemStage<N, T> extends Stage<N, T> {
    SystemStage(QueryData<T> data, Function<QueryData<T>, N> next) {
        super(data, next);
    }

    public N system(String systemName) {
        data.setSystem(systemName);
        return next();
    }
}
