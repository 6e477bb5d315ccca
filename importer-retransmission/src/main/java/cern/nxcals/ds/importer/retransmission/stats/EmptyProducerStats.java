package cern.nxcals.ds.importer.retransmission.stats;

import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.stats.ProducerStats;

import java.util.Set;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class EmptyProducerStats implements ProducerStats {
    public void updateInitialProcessorMetrics(int groupId) {
    }

    public void collectStatsFor(BatchDAO.Batch batch, int dataProcessorNo) {
    }

    @Override
    public int updateProcessingMetadata(int groupId, Set<Metadata> processingMetadataKeys) {
        // Always 0, since nothing is tracked.
        return 0;
    }

    public void incrementPublishError(int dataProcessorNo) {
    }

    public void updateReadWriteErrors(int dataProcessorNo) {
    }

    public void resetReadTime(int dataProcessorNo) {
    }

    public void updateProcessingMetadataStart(int dataProcessorNo, long startTime) {
    }
}
