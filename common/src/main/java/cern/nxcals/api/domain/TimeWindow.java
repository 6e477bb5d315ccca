package cern.nxcals.api.domain;

import java.time.Instant;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A window of time with both ends included. A null end is open: a null start reaches back without
 * limit and a null end forward without limit.
 */
@Value
@Builder
@Jacksonized
public class TimeWindow {
    Instant startTime;
    Instant endTime;

    public static TimeWindow between(Instant startTime, Instant endTime) {
        if (startTime != null && endTime != null && startTime.isAfter(endTime)) {
            throw new IllegalArgumentException("Start time " + startTime + " is after end time " + endTime);
        }
        return new TimeWindow(startTime, endTime);
    }

    public boolean intersects(TimeWindow other) {
        return !startsAfter(startTime, other.endTime) && !startsAfter(other.startTime, endTime);
    }

    /**
     * The part of time both windows share; the windows must intersect.
     */
    public TimeWindow intersect(TimeWindow other) {
        if (!intersects(other)) {
            throw new IllegalArgumentException("Time windows " + this + " and " + other + " do not intersect");
        }
        Instant start = startTime == null || (other.startTime != null && other.startTime.isAfter(startTime)) ?
                other.startTime : startTime;
        Instant end = endTime == null || (other.endTime != null && other.endTime.isBefore(endTime)) ?
                other.endTime : endTime;
        return new TimeWindow(start, end);
    }

    private static boolean startsAfter(Instant start, Instant end) {
        return start != null && end != null && start.isAfter(end);
    }
}
