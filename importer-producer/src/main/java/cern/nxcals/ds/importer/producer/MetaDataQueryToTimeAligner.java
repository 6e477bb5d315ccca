package cern.nxcals.ds.importer.producer;

import java.time.Duration;
import java.time.Instant;

import lombok.Getter;

/**
 * Aligns the upper bounds of a table's data queries to whole minutes, up to the aligned instant of
 * the cycle's start. The last checked stamps written after a publication are the last logged stamps
 * aligned up the same way, so they never pass the bound of the query that read them.
 */
public class MetaDataQueryToTimeAligner {
    private static final long ALIGNMENT_SECONDS = 60;

    private final Duration window;
    /**
     * No query reads past this instant: the cycle's start aligned down.
     */
    @Getter
    private final Instant until;

    public MetaDataQueryToTimeAligner(Duration window, Instant now) {
        this.window = window;
        this.until = alignTime(now, false);
    }

    /**
     * The stamp itself when it is on a whole minute, else the minute before it or, when up, after it.
     * For example 10:03:17 gives 10:03:00, or 10:04:00 when up.
     */
    public static Instant alignTime(Instant stamp, boolean up) {
        long seconds = stamp.getEpochSecond();
        long aligned = seconds - Math.floorMod(seconds, ALIGNMENT_SECONDS);
        if (up && (aligned != seconds || stamp.getNano() != 0)) {
            aligned += ALIGNMENT_SECONDS;
        }
        return Instant.ofEpochSecond(aligned);
    }

    /**
     * One window after from, aligned up, and at most until; always after from when from is before
     * until.
     */
    public Instant getNextToTime(Instant from) {
        Instant to = alignTime(from.plus(window), true);
        return to.isAfter(until) ? until : to;
    }
}
