/*
 * A parallel variant of the data producer. Spring builds it with two named executors and the
 * system clock. When it fetches a batch for a metadata, it first copies that metadata's latest
 * checked stamp from the shared metadataStamps map while holding the metadata's lock. It then
 * queries the batch DAO for the requested time range outside the lock.
 */
package cern.nxcals.ds.importer.producer;

import cern.nxcals.common.concurrent.AutoCloseableLock;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.dao.MetadataDAO;
import cern.nxcals.ds.importer.producer.listener.DataProducerListener;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.stats.ProducerStats;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManager;

import com.google.common.annotations.VisibleForTesting;

import java.time.Clock;
import java.time.Instant;
import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Producer working in parallel.
 */
@Component
public class ParallelDataProducer extends DataProducer {
	/**
	 * Spring constructor: it uses the system default zone clock and otherwise passes every
	 * collaborator straight to the base producer.
	 */
	@Autowired
	public ParallelDataProducer(@Qualifier("producerExecutor") Executor processingExecutor,
			@Qualifier("stateUpdater") Executor updateExecutor, DataProcessor dataProcessor, MetadataDAO metadataDAO,
			BatchDAO batchDAO, DataProducerListener listener, ProducerStats producerStats,
			PublicationStatusManager statusManager, DefaultBatchConverter batchConverter) {
		super(processingExecutor, updateExecutor, dataProcessor, metadataDAO, batchDAO, listener,
				Clock.systemDefaultZone(), producerStats, statusManager, batchConverter);
	}

	/**
	 * Test constructor that lets a test inject the Clock, for example a fixed one, so
	 * time-dependent behaviour is repeatable.
	 */
	@VisibleForTesting
	ParallelDataProducer(Executor processingExecutor, Executor updateExecutor, DataProcessor dataProcessor,
			MetadataDAO metadataDAO, BatchDAO batchDAO, DataProducerListener listener, Clock clock,
			ProducerStats producerStats, PublicationStatusManager statusManager,
			DefaultBatchConverter batchConverter) {

			super(processingExecutor, updateExecutor, dataProcessor, metadataDAO, batchDAO, listener, clock,
					producerStats, statusManager, batchConverter);
	}

	@Override
	protected BatchDAO.Batch getBatchFor(Metadata md, Instant from, Instant to) {
		// Only the stamp read is done under the per-metadata lock, so a slow database query below
		// never blocks other threads working on the same metadata.
		try (AutoCloseableLock lock = getLockFor(md)) {
			md = md.checkedAt(metadataStamps.get(md));
		}
		// Queries with the refreshed metadata, not the caller's instance, so the DAO sees the most
		// recent checked stamp.
		return batchDAO.getBatchFor(md, from, to);
	}
}
