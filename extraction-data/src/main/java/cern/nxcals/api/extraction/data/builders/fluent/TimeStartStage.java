/*
 * Records the query's time window from two instants and moves on to the next stage of the chain.
 */
package cern.nxcals.api.extraction.data.builders.fluent;

import cern.nxcals.api.domain.TimeWindow;

import java.time.Instant;
import java.util.function.Function;

public class TimeStartStage<N, T> extends Stage<N, T> {
    TimeStartStage(QueryData<T> data, Function<QueryData<T>, N> next) {
        super(data, next);
    }

    /**
     * Both ends are included.
     */
    public N timeWindow(Instant startTime, Instant endTime) {
        // Both instants go to TimeWindow.between unchanged; no ordering check is made here.
        data.setTimeWindow(TimeWindow.between(startTime, endTime));
        return next();
    }
}
