package cern.nxcals.ds.importer.producer.status;

import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Instant;
import java.util.Collection;

/**
 * Keeps the published batches of each table until their stamps are stored.
 */
public interface PublicationStatusManager {
    void addPublishedBatch(Metadata metadata, BatchDAO.Batch batch);

    /**
     * What the table's batches published up to the given instant (inclusive) leave to store.
     */
    PublicationStatusManagerImpl.PublicationStatus getPublicationStatus(Metadata metadata, Instant until);

    void removePublishedBatches(Metadata metadata, Collection<BatchInfo> processedBatches);

    void remove(Metadata metadata);
}
