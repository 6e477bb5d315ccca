package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.common.utils.ConfigHolder;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import lombok.Value;

/**
 * A query window split by storage: its recent part (the last hours set by {@value #HBASE_SPAN_HOURS}, 48 by
 * default) is read from HBase, the older part from HDFS.
 */
@Value
class DataSourceTimeWindow {
    static final String HBASE_SPAN_HOURS = "extraction.hbase.span.hours";

    Optional<TimeWindow> hbaseTimeWindow;
    Optional<TimeWindow> hdfsTimeWindow;

    /**
     * Without a window nothing is read from either storage.
     */
    static DataSourceTimeWindow getTimeWindows(TimeWindow window, Clock clock) {
        if (window == null) {
            return new DataSourceTimeWindow(Optional.empty(), Optional.empty());
        }
        Instant recentStart = clock.instant().minus(Duration.ofHours(ConfigHolder.getInt(HBASE_SPAN_HOURS, 48)));
        return new DataSourceTimeWindow(part(window, TimeWindow.between(recentStart, null)),
                part(window, TimeWindow.between(null, recentStart.minusNanos(1))));
    }

    private static Optional<TimeWindow> part(TimeWindow window, TimeWindow part) {
        return window.intersects(part) ? Optional.of(window.intersect(part)) : Optional.empty();
    }
}
