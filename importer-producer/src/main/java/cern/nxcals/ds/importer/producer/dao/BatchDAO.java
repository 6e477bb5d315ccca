/*
 * Declares the data access contract for loading a batch of variable data for one metadata entry
 * over a time window, and for recording publication progress afterwards. A Batch groups the
 * metadata, the fetched data, its publication time and window start, plus an optional query
 * duration and error cause. PublicationTime wraps an until instant together with a done flag that
 * is shared between threads.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

public interface BatchDAO {
    Batch getBatchFor(Metadata metadata, Instant from, Instant to);

    Batch getBatchFor(Metadata metadata, Instant checkedTo, Instant from, Instant to);

    void updateBatchInfo(PublicationStatusManagerImpl.PublicationStatus status);

    void updateLastLoggedValues(PublicationStatusManagerImpl.PublicationStatus status);

    @Data
    @Builder
    @ToString
    @EqualsAndHashCode(of = "batchData")
    public static class Batch {
        @NonNull
        private final Metadata metadata;
        @NonNull
        private final BatchData<VariableData> batchData;
        @NonNull
        private final PublicationTime publicationTime;
        @NonNull
        private final Instant from;
        private final Duration queryTime;
        private final Throwable cause;
        private Instant logStartTime;
        private Instant logEndTime;

        /**
         * A batch counts as failed exactly when a cause was recorded; query results may still be
         * set alongside it.
         */
        public boolean inError() {
            return cause != null;
        }
    }

    @Getter
    @RequiredArgsConstructor
    @EqualsAndHashCode(of = "until")
    public static class PublicationTime implements Comparable<PublicationTime> {
        /**
         * Built on Instant.EPOCH, so it sorts before any later publication time.
         */
        public static final PublicationTime NONE = new PublicationTime(Instant.EPOCH);
        @NonNull
        private final Instant until;
        /**
         * The flag is left out of equals and compareTo, and nothing here clears it once done() has
         * set it.
         */
        private final AtomicBoolean status = new AtomicBoolean(false);

        public void done() {
            this.status.set(true);
        }

        public boolean isDone() {
            return this.status.get();
        }

        @Override
        public int compareTo(PublicationTime o) {
            return this.until.compareTo(o.getUntil());
        }

        @Override
        public String toString() {
            return "PublicationTime{" +
                    "until=" + until +
                    '}';
        }
    }
}
