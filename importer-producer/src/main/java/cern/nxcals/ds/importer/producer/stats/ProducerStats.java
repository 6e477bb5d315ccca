/*
 * Declares per-group producer metric operations: seeding startup metrics and error counts,
 * recording each read batch, counting publish errors, publishing accumulated error totals, and
 * setting processing metadata, start-time and read-time values.
 */
package cern.nxcals.ds.importer.producer.stats;

import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;

import java.util.Set;

public interface ProducerStats {
    void updateInitialProcessorMetrics(int groupId);

    void collectStatsFor(BatchDAO.Batch batch, int groupId);

    int updateProcessingMetadata(int groupId, Set<Metadata> processingMetadataKeys);

    void updateProcessingMetadataStart(int groupId, long stamp);

    void incrementPublishError(int groupId);

    void updateReadWriteErrors(int groupId);

    void resetReadTime(int groupId);
}
