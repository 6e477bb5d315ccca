/*
 * Registers Micrometer meters for every group id given at construction: eight gauges and one
 * counter. Package-level setters later write new values into them. Each gauge reads an atomic
 * holder that the registry hands back, and this class keeps those holders in a per-group map.
 * Every setter goes through one lookup, which logs and ignores unknown groups. The map is filled
 * only in the constructor and only read afterwards, so the set of groups is fixed for the bean's
 * life.
 */
package cern.nxcals.ds.importer.producer.stats;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Helper class to keep track of all relevant metrics. Collects incoming values, and stores them internally
 * in gauges and counters registered per group.
 */
@Component
@Slf4j
public class ProducerStatsCollector {
    private static final String READ_TIME = "producer.read.time.ms";
    private static final String READ_ERROR = "producer.read.error";
    private static final String READ_RECORDS = "producer.read.records";
    private static final String PUBLISH_ERROR = "producer.publish.error";
    private static final String PROCESSING_METADATA = "producer.processing.metadata";
    private static final String PROCESSING_METADATA_START_TIMESTAMP =
            "producer.processing.metadata.start.timestamp";
    private static final String LOCKED_METADATA = "producer.locked.metadata";
    private static final String PENDING_VARIABLE_CHANGES = "producer.pending.variable.changes";
    private static final String PENDING_VARIABLE_REGISTRATIONS = "producer.pending.variable.registrations";
    /**
     * Tag keys: every meter carries the group id, and all but the read-time gauge also carry the
     * configured instance value.
     */
    private static final String GROUP_ID = "group-id";
    private static final String INSTANCE = "instance";

    /**
     * Keyed by group id. Holding the state objects here keeps strong references to them, since
     * Micrometer gauges by default only weakly reference the object they read.
     */
    private final Map<Integer, GroupMetrics> groupMetrics;

    /**
     * Group ids arrive as a Set, so each group is registered once. An empty set leaves the map
     * empty, and every later setter then only logs an error.
     */
    public ProducerStatsCollector(MeterRegistry registry, Set<Integer> groupIds,
            @Value("${producer.metrics.db.instance}") String instance) {
        groupMetrics = new HashMap<>(groupIds.size());

        for (int groupId : groupIds) {
            final String group = String.valueOf(groupId);

            // registry.gauge returns the same AtomicInteger it was given, so setting that object
            // later changes what the gauge reports.
            final AtomicInteger readError = registry.gauge(READ_ERROR,
                    Tags.of(GROUP_ID, group, INSTANCE, instance), new AtomicInteger(), AtomicInteger::get);
            final AtomicInteger publishError = registry.gauge(PUBLISH_ERROR,
                    Tags.of(GROUP_ID, group, INSTANCE, instance), new AtomicInteger(), AtomicInteger::get);
            // Unlike the gauges, this counter only accumulates: readRecords adds to its total
            // instead of replacing it.
            final Counter readRecords = registry.counter(READ_RECORDS,
                    GROUP_ID, group, INSTANCE, instance);
            // Tagged by group only, without the instance tag the other meters carry.
            final AtomicLong readTime = registry.gauge(READ_TIME,
                    Tags.of(GROUP_ID, group), new AtomicLong(), AtomicLong::get);
            final AtomicInteger processingMetadata = registry.gauge(PROCESSING_METADATA,
                    Tags.of(GROUP_ID, group, INSTANCE, instance),
                    new AtomicInteger(), AtomicInteger::get);
            final AtomicLong processingMetadataStart = registry.gauge(PROCESSING_METADATA_START_TIMESTAMP,
                    Tags.of(GROUP_ID, group, INSTANCE, instance),
                    new AtomicLong(), AtomicLong::get);
            final AtomicInteger lockedMetadata = registry.gauge(LOCKED_METADATA,
                    Tags.of(GROUP_ID, group, INSTANCE, instance), new AtomicInteger(), AtomicInteger::get);
            final AtomicInteger pendingVariableChanges = registry.gauge(PENDING_VARIABLE_CHANGES,
                    Tags.of(GROUP_ID, group, INSTANCE, instance), new AtomicInteger(), AtomicInteger::get);
            final AtomicInteger pendingVariableRegistrations = registry.gauge(
                    PENDING_VARIABLE_REGISTRATIONS,
                    Tags.of(GROUP_ID, group, INSTANCE, instance), new AtomicInteger(), AtomicInteger::get);

            groupMetrics.put(groupId,
                    new GroupMetrics(readError, publishError, readRecords, readTime,
                            processingMetadata, processingMetadataStart,
                            lockedMetadata, pendingVariableChanges, pendingVariableRegistrations)
            );
        }
    }


    /**
     * This setter and the gauge setters below replace the current value with the given figure, so
     * callers pass totals, not increments.
     */
    void readError(int groupId, int errors) {
        record(groupId, (m) -> m.getReadError().set(errors));
    }

    void publishError(int groupId, int errors) {
        record(groupId, (m) -> m.getPublishError().set(errors));
    }

    /**
     * Adds size to the running counter; for example, batches of 100 and 50 records bring it to
     * 150.
     */
    void readRecords(int groupId, int size) {
        record(groupId, (m) -> m.getReadRecords().increment(size));
    }

    void readTime(int groupId, long time) {
        record(groupId, (m) -> m.getReadTime().set(time));
    }

    void processingMetadata(int groupId, int num) {
        record(groupId, (m) -> m.getProcessingMetadata().set(num));
    }

    void processingMetadataStart(int groupId, long stamp) {
        record(groupId, (m) -> m.getProcessingMetadataStart().set(stamp));
    }

    void lockedMetadata(int groupId, int num) {
        record(groupId, (m) -> m.getLockedMetadata().set(num));
    }

    void pendingVariableChanges(int groupId, int num) {
        record(groupId, (m) -> m.getPendingVariableChanges().set(num));
    }

    void pendingVariableRegistrations(int groupId, int num) {
        record(groupId, (m) -> m.getPendingVariableRegistrations().set(num));
    }

    /**
     * Shared lookup for every setter. An unregistered group id logs an error and drops the value
     * instead of throwing.
     */
    private void record(int groupId, Consumer<GroupMetrics> consumer) {
        GroupMetrics metrics = groupMetrics.get(groupId);
        if (metrics == null) {
            log.error("Cannot find producer metrics for group: {}", groupId);
            return;
        }
        consumer.accept(metrics);
    }


    @Data
    private static final class GroupMetrics {
        //Per group read metrics
        private final AtomicInteger readError;
        private final AtomicInteger publishError;
        private final Counter readRecords;
        private final AtomicLong readTime;

        //On startup metrics
        private final AtomicInteger processingMetadata;
        private final AtomicLong processingMetadataStart;
        private final AtomicInteger lockedMetadata;
        private final AtomicInteger pendingVariableChanges;
        private final AtomicInteger pendingVariableRegistrations;

    }
}
