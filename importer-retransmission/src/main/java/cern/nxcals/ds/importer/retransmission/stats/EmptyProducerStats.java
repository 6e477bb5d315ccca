/*
 * Supplies a ProducerStats that records nothing: every method body is empty and
 * updateProcessingMetadata returns 0. Spring's @Primary makes it the bean injected when several
 * ProducerStats beans match, so the producer runs without collecting metrics.
 */
package cern.nxcals.ds.importer.retransmission.stats;

import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.stats.ProducerStats;

import java.util.Set;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Registered as a component so that the retransmission producer's constructor receives it as its
 * ProducerStats.
 */
@Component
@Primary
public class EmptyProducerStats implements ProducerStats {
    public void updateInitialProcessorMetrics(int groupId) {
    }

    public void collectStatsFor(BatchDAO.Batch batch, int groupId) {
    }

    @Override
    public int updateProcessingMetadata(int groupId, Set<Metadata> processingMetadataKeys) {
        // Always 0, since nothing is tracked.
        return 0;
    }

    public void incrementPublishError(int groupId) {
    }

    public void updateReadWriteErrors(int groupId) {
    }

    public void resetReadTime(int groupId) {
    }

    public void updateProcessingMetadataStart(int groupId, long startTime) {
    }
}
