/*
 * Turns producer events into metric updates for one group at a time, reading counts from
 * MetadataDAO and writing through ProducerStatsCollector. Read and publish errors are counted in
 * local per-group maps and reach the gauges only when updateReadWriteErrors is called.
 * updateInitialProcessorMetrics must run for a group before collectStatsFor receives an error
 * batch, and before incrementPublishError or updateReadWriteErrors are called. It creates the
 * counters those methods fetch; without it the lookup yields null and the call throws
 * NullPointerException.
 */
package cern.nxcals.ds.importer.producer.stats;

import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.dao.MetadataDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProducerStatsImpl implements ProducerStats {

    private final MetadataDAO metadataDAO;
    private final ProducerStatsCollector statsCollector;

    /**
     * Running totals per group since the last reset; a reset replaces the AtomicInteger rather
     * than clearing it.
     */
    private final Map<Integer, AtomicInteger> readErrorsByGroup = new ConcurrentHashMap<>();
    private final Map<Integer, AtomicInteger> publishErrorsByGroup = new ConcurrentHashMap<>();

    @Autowired
    public ProducerStatsImpl(MetadataDAO metadataDAO, ProducerStatsCollector statsCollector) {
        this.metadataDAO = metadataDAO;
        this.statsCollector = statsCollector;
    }

    @Override
    public void updateInitialProcessorMetrics(int groupId) {
        resetWriteReadErrorsForGroup(groupId);
        updateLockedMetadataStats(groupId);
        updatePendingVariableChanges(groupId);
        updatePendingVariableRegistrations(groupId);
    }


    /**
     * Swaps in fresh zero counters. The gauges keep their old values until updateReadWriteErrors
     * pushes the new totals.
     */
    private void resetWriteReadErrorsForGroup(int groupId) {
        readErrorsByGroup.put(groupId, new AtomicInteger(0));
        publishErrorsByGroup.put(groupId, new AtomicInteger(0));
    }

    @Override
    public void collectStatsFor(BatchDAO.Batch batch, int groupId) {
        // An error batch only bumps the local count. A good batch adds its record count to the
        // counter and, when a query time exists, sets the read-time gauge in milliseconds;
        // otherwise the previous read time stays.
        if (batch.inError()) {
            readErrorsByGroup.get(groupId).incrementAndGet();
        } else {
            statsCollector.readRecords(groupId, batch.getBatchData().getData().size());
            Duration queryTime = batch.getQueryTime();
            if (queryTime != null) {
                statsCollector.readTime(groupId, queryTime.toMillis());
            }
        }
    }

    @Override
    public int updateProcessingMetadata(int groupId, Set<Metadata> processingMetadataKeys) {
        // Counts only keys belonging to this group; for example, three keys with two in group 5
        // give 2 for group 5, which is both published and returned.
        int numProcessingMetadata = processingMetadataKeys.stream()
                .filter(m -> m.getGroupId() == groupId).collect(Collectors.toList()).size();
        statsCollector.processingMetadata(groupId, numProcessingMetadata);
        return numProcessingMetadata;
    }

    @Override
    public void updateProcessingMetadataStart(int groupId, long stamp) {
        statsCollector.processingMetadataStart(groupId, stamp);
    }

    @Override
    public void incrementPublishError(int groupId) {
        publishErrorsByGroup.get(groupId).incrementAndGet();
    }

    @Override
    public void updateReadWriteErrors(int groupId) {
        // Publishes the current totals without clearing them, so repeated calls report the same
        // figures until the next reset.
        statsCollector.readError(groupId, readErrorsByGroup.get(groupId).intValue());
        statsCollector.publishError(groupId, publishErrorsByGroup.get(groupId).intValue());
    }

    private void updateLockedMetadataStats(int groupId) {
        int numLocked = metadataDAO.getLockedMetadata(groupId);
        statsCollector.lockedMetadata(groupId, numLocked);
    }

    private void updatePendingVariableChanges(int groupId) {
        int numPending = metadataDAO.getPendingVariableChanges(groupId);
        statsCollector.pendingVariableChanges(groupId, numPending);
    }

    private void updatePendingVariableRegistrations(int groupId) {
        int numPending = metadataDAO.getPendingVariableRegistrations(groupId);
        statsCollector.pendingVariableRegistrations(groupId, numPending);
    }

    @Override
    public void resetReadTime(int groupId) {
        // collectStatsFor never lowers the read-time gauge on its own, so this is the only path
        // that sets it to zero.
        statsCollector.readTime(groupId, 0);
    }

}
