/*
 * A sequential producer that reduces the incoming metadata to one entry per data table, keeping
 * the entry with the oldest checked stamp. When a table's stamps spread over more than the
 * configured number of hours, it records a cut-off instant. Until that cut-off, query windows use
 * a fixed big width; after it, the base producer's alignment applies again. Batches are fetched
 * under the per-metadata lock, as in the parallel producer. When a publication finishes, the
 * producer writes last logged values, variable locks and batch info, then clears the finished
 * batches and tries to end processing of the metadata.
 */
package cern.nxcals.ds.importer.producer;

import cern.nxcals.common.concurrent.AutoCloseableLock;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.dao.MetadataDAO;
import cern.nxcals.ds.importer.producer.listener.DataProducerListener;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.stats.ProducerStats;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManager;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SequentialDataProducer extends DataProducer {
	private static final Logger log = LoggerFactory.getLogger(SequentialDataProducer.class);

	// Per data table, the instant until which queries use the big time window instead of the regular one
	private final Map<String, Instant> useBigTimeQueriesUntil = new ConcurrentHashMap<>();

	/**
	 * Gap threshold in hours. It is compared against a truncated Duration.toHours(), so with the
	 * default 5 a gap of 5h59m does not qualify and at least 6h is needed.
	 */
	@Value("${producer.sequential.max.stamp.diff.to.use.adaptative.queries.hours:5}")
	private int maxHoursToApplyAdaptativeQueries;

	/**
	 * How far before a table's newest stamp the big windows stop, so the last stretch uses regular
	 * windows. The default 3600 ends them one hour early.
	 */
	@Value("${producer.sequential.time.limit.to.use.small.window.queries.seconds:3600}")
	private int timeLimitToUseSmallWindowQueriesSeconds;

	/**
	 * Width of each big window; the default 14400 seconds is 4 hours.
	 */
	@Value("${producer.sequential.batch.big.window.seconds:14400}")
	private int bigTimeWindowSeconds;

	@Autowired
	public SequentialDataProducer(@Qualifier("producerExecutor") Executor processingExecutor,
			@Qualifier("stateUpdater") Executor updateExecutor, DataProcessor dataProcessor, MetadataDAO metadataDAO,
			BatchDAO batchDAO, DataProducerListener listener, ProducerStats producerStats,
			PublicationStatusManager statusManager, DefaultBatchConverter batchConverter) {
		super(processingExecutor, updateExecutor, dataProcessor, metadataDAO, batchDAO, listener,
				Clock.systemDefaultZone(), producerStats, statusManager, batchConverter);
	}

	/**
	 * Builds the per-table metadata and the big-window cut-offs in one pass plus one loop per
	 * table. The result holds only one metadata per table, and other entries of the same table are
	 * dropped.
	 */
	@Override
	protected Collection<Metadata> preprocessMetadata(Collection<Metadata> metadata) {
		Map<String, Metadata> metadataByTable = new HashMap<>();
		Map<String, Instant> lastCheckedStampByTable = new HashMap<>();

		for(Metadata md: metadata) {
			Metadata currentMetadata = md;
			String tableName = md.getDataTableName();

			// A metadata with no checked stamp gets the current time and is persisted through the
			// DAO. It is left out of the high-stamp map, so a table made only of such entries
			// never gets big windows.
			if(md.getLastCheckedUtcStamp() == null) {
				currentMetadata = md.checkedAt(Instant.now());
				metadataDAO.resetNullCheckedStamps(currentMetadata);
			} else {
				// Keeps the latest non-null stamp per table.
				lastCheckedStampByTable.merge(tableName, currentMetadata.getLastCheckedUtcStamp(),
						(o1, n) -> o1.compareTo(n) <= 0 ? n : o1);

			}

			// Keeps the entry with the earliest stamp. On a tie the one seen first wins, because a
			// comparison of <= 0 keeps the old value.
			metadataByTable.merge(tableName, currentMetadata,
					(o1,  n) -> o1.getLastCheckedUtcStamp().compareTo(n.getLastCheckedUtcStamp()) <= 0 ? o1 : n);
		}

		for(Metadata md: metadataByTable.values()) {
			Instant lowTimestamp = md.getLastCheckedUtcStamp();
			Instant highTimestamp = lastCheckedStampByTable.get(md.getDataTableName());
			log.info("Metadata {} lowTimestamp {} highTimestamp {}", md, lowTimestamp, highTimestamp);

			// Example: a low stamp of 00:00 and a high stamp of 08:00 give a gap of 8 > 5, so the
			// table's cut-off becomes 07:00 with the default settings.
			if(highTimestamp != null && Duration.between(lowTimestamp, highTimestamp).toHours() > maxHoursToApplyAdaptativeQueries) {
				log.info("Using adaptative time range since difference between low {} and high {} timestamps > {}h for {}",
						lowTimestamp, highTimestamp, maxHoursToApplyAdaptativeQueries, md);
				useBigTimeQueriesUntil.put(md.getDataTableName(), highTimestamp.minusSeconds(timeLimitToUseSmallWindowQueriesSeconds));
			} else {
				// Removes the entry so a cut-off from an earlier call does not linger once the gap
				// has shrunk.
				useBigTimeQueriesUntil.remove(md.getDataTableName());
			}
		}

		return metadataByTable.values();
	}

	@Override
	protected Instant getNextToTime(MetaDataQueryToTimeAligner aligner, Metadata md, Instant from) {
		Instant bigTimeQueryUntil = useBigTimeQueriesUntil.get(md.getDataTableName());

		if(bigTimeQueryUntil != null && from.isBefore(bigTimeQueryUntil)) {
			return from.plusSeconds(bigTimeWindowSeconds).isAfter(bigTimeQueryUntil) ?
					bigTimeQueryUntil : from.plusSeconds(bigTimeWindowSeconds);
		} else {
			return super.getNextToTime(aligner, md, from);
		}
	}

	@Override
	protected BatchDAO.Batch getBatchFor(Metadata md, Instant from, Instant to) {
		try (AutoCloseableLock lock = getLockFor(md)) {
			// The stamp copy is taken under the metadata's lock; the query runs after the lock is
			// released.
			md = md.checkedAt(metadataStamps.get(md));
		}
		// Unlike the parallel producer, this calls the four-argument DAO method and passes `to`
		// both as the leading argument and as the range end.
		return batchDAO.getBatchFor(md, to, from, to);
	}

	@Override
	protected void updatePublicationStatus(Metadata md, NavigableSet<BatchDAO.PublicationTime> publications,
			BatchDAO.PublicationTime finishedPublication) {
		log.debug("Publication of batches for metadata {} is completed until {}, updating metadata stamps", md,
				finishedPublication.getUntil());
		// The end instant of the finished publication selects which status the manager returns.
		Instant to = finishedPublication.getUntil();

		PublicationStatusManagerImpl.PublicationStatus status = statusManager.getPublicationStatus(md, to);

		// Persists last logged values, variable locks and batch info in that order, all from the
		// same status snapshot, before any in-memory bookkeeping is cleared.
		batchDAO.updateLastLoggedValues(status);
		metadataDAO.lockVariablesForChangesIfNeeded(md, status);
		batchDAO.updateBatchInfo(status);

		statusManager.removePublishedBatches(md, status.getPublishedBatches());
		// headSet with inclusive=true drops the finished publication and every earlier one from
		// this metadata's pending set.
		metadataBatches.get(md).removeAll(publications.headSet(finishedPublication, true));
		tryToFinishProcessingOf(md);
	}
}
