/*
 * Tracks each table in several concurrent maps keyed by Metadata. processingMetadata claims a
 * table for the cycle, metadataBatches holds its pending publications, readMetadata marks that its
 * reading ended, and waitingMetadata queues its further stamps. Reading runs on
 * processingExecutor, while publication completions and the final checks run on updateExecutor. A
 * group counts as running from collectAndProcess until no table of it remains in processing, and
 * finishGroupIfIdle reports the finish once from whichever path reaches that point first.
 * Subclasses supply getBatchFor and may override preprocessMetadata, getNextToTime and the storing
 * hooks.
 */
package cern.nxcals.ds.importer.producer;

import cern.nxcals.common.concurrent.AutoCloseableLock;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.VariablePublicationException;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.dao.MetadataDAO;
import cern.nxcals.ds.importer.producer.listener.DataProducerListener;
import cern.nxcals.ds.importer.producer.listener.DataProducerListener.ProcessInfo;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.stats.ProducerStats;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManager;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl;

import com.google.common.util.concurrent.Striped;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * Base of the producers. A cycle of a transfer group takes the group's tables with their checked
 * stamps. Each table is read on the processing executor, in windows and in time order, from its
 * checked stamp up to the cycle's start; a batch read in error stops the table for the cycle. The
 * records of each batch are published, and once the publications of a table are all done up to an
 * instant, in order, what they published is stored on the state updater: stamps, statuses, audit
 * rows. A table still in processing is not started again; several stamps of one table are processed
 * one after the other.
 */
public abstract class DataProducer implements IDataProducer {
    private static final Logger log = LoggerFactory.getLogger(DataProducer.class);

    /**
     * The stamp at which the variables of each table in processing are read.
     */
    protected final Map<Metadata, Instant> metadataStamps = new ConcurrentHashMap<>();
    /**
     * The publications of each table not stored yet, in time order.
     */
    protected final Map<Metadata, NavigableSet<BatchDAO.PublicationTime>> metadataBatches = new ConcurrentHashMap<>();
    /**
     * The tables in processing with the instant their processing started.
     */
    protected final Map<Metadata, Instant> processingMetadata = new ConcurrentHashMap<>();
    protected final MetadataDAO metadataDAO;
    protected final BatchDAO batchDAO;
    protected final PublicationStatusManager statusManager;

    private final Executor processingExecutor;
    private final Executor updateExecutor;
    private final DataProcessor dataProcessor;
    private final DataProducerListener listener;
    private final Clock clock;
    private final ProducerStats producerStats;
    private final DefaultBatchConverter batchConverter;

    /**
     * Stripes are shared by hash, so two tables can map to the same lock.
     */
    private final Striped<Lock> metadataLocks = Striped.lazyWeakLock(1000);
    /**
     * Further stamps of a table seen in the same call; the next one is started only when the
     * current one finishes.
     */
    private final Map<Metadata, Queue<Metadata>> waitingMetadata = new ConcurrentHashMap<>();
    /**
     * Tables whose read loop has ended, normally, on a batch error, or by exception. A table
     * finishes only once it is here and has no publication pending.
     */
    private final Set<Metadata> readMetadata = ConcurrentHashMap.newKeySet();
    /**
     * Checked before each window is read; set when a variable fails to publish or storing fails,
     * and cleared when the table starts again.
     */
    private final Set<Metadata> stoppedMetadata = ConcurrentHashMap.newKeySet();
    /**
     * A group leaves this set only in finishGroupIfIdle, so its finish is reported at most once
     * for each time it is added.
     */
    private final Set<Integer> runningGroups = ConcurrentHashMap.newKeySet();

    /**
     * The read window in seconds; each query reads at most this much and is then aligned up to the
     * minute.
     */
    @Value("${producer.batch.window.seconds:300}")
    private int timeWindowSeconds = 300;

    @Value("${producer.instance.id:1}")
    private int instanceId = 1;

    protected DataProducer(Executor processingExecutor, Executor updateExecutor, DataProcessor dataProcessor,
            MetadataDAO metadataDAO, BatchDAO batchDAO, DataProducerListener listener, Clock clock,
            ProducerStats producerStats, PublicationStatusManager statusManager, DefaultBatchConverter batchConverter) {
        this.processingExecutor = processingExecutor;
        this.updateExecutor = updateExecutor;
        this.dataProcessor = dataProcessor;
        this.metadataDAO = metadataDAO;
        this.batchDAO = batchDAO;
        this.listener = listener;
        this.clock = clock;
        this.producerStats = producerStats;
        this.statusManager = statusManager;
        this.batchConverter = batchConverter;
    }

    /**
     * Reads the batch of the table between the two instants.
     */
    protected abstract BatchDAO.Batch getBatchFor(Metadata md, Instant from, Instant to);

    @Override
    public void collectAndProcess(int groupId) {
        ProcessInfo processInfo = new ProcessInfo(instanceId, groupId);
        try {
            listener.onProcessingStart(processInfo);
            runningGroups.add(groupId);
            producerStats.updateInitialProcessorMetrics(groupId);
            producerStats.resetReadTime(groupId);
            if (producerStats.updateProcessingMetadata(groupId, processingMetadata.keySet()) > 0) {
                log.info("Group {} still has tables in processing from an earlier cycle", groupId);
            }
            // Earliest start, in epoch milliseconds, among this group's tables still in
            // processing; 0 when there are none.
            producerStats.updateProcessingMetadataStart(groupId, processingMetadata.entrySet().stream()
                    .filter(e -> e.getKey().getGroupId() == groupId).mapToLong(e -> e.getValue().toEpochMilli())
                    .min().orElse(0));
            collectAndProcess(metadataDAO.getMetadata(groupId));
        } catch (Exception e) {
            log.error("Error while processing group {}", groupId, e);
        } finally {
            // A group with no table to start is reported as finished right here; otherwise the
            // last table to finish reports it.
            finishGroupIfIdle(groupId);
        }
    }

    /**
     * Starts the processing of the given tables; it goes on on the executors after this returns.
     */
    protected void collectAndProcess(Collection<Metadata> metadata) {
        // One instant is taken for the whole call and recorded as the processing start of each
        // table claimed here.
        Instant now = clock.instant();
        List<Metadata> started = new ArrayList<>();
        for (Metadata md : preprocessMetadata(metadata)) {
            if (started.contains(md)) {
                // another stamp of a table of this call: processed after it
                waitingMetadata.computeIfAbsent(md, k -> new ConcurrentLinkedQueue<>()).add(md);
            } else if (processingMetadata.putIfAbsent(md, now) != null) {
                // putIfAbsent checks and claims the table in one step. The stamp of a table still
                // running from an earlier call is dropped for this cycle.
                log.info("{} is still in processing, it is not started again", md);
            } else {
                started.add(md);
            }
        }
        // Tables are started only after the loop, so every duplicate is queued first. Starting
        // inside the loop could let a table finish, find its queue empty and release itself before
        // its duplicate was queued.
        started.forEach(this::start);
    }

    /**
     * The tables to process; as they are by default.
     */
    protected Collection<Metadata> preprocessMetadata(Collection<Metadata> metadata) {
        return metadata;
    }

    protected Instant getNextToTime(MetaDataQueryToTimeAligner aligner, Metadata md, Instant from) {
        // By default the table plays no part and only the aligner's window is used.
        return aligner.getNextToTime(from);
    }

    protected AutoCloseableLock getLockFor(Metadata md) {
        return AutoCloseableLock.getFor(metadataLocks.get(md));
    }

    /**
     * Stores what the publications of the table up to the finished one published, then forgets them.
     */
    protected void updatePublicationStatus(Metadata md, NavigableSet<BatchDAO.PublicationTime> publications,
            BatchDAO.PublicationTime finishedPublication) {
        // The status covers the publications up to the finished one's until.
        PublicationStatusManagerImpl.PublicationStatus status = statusManager.getPublicationStatus(md,
                finishedPublication.getUntil());

        // If any of these writes throws, the exception reaches the catch in onPublished. That
        // catch stops the table, and nothing below runs.
        batchDAO.updateLastLoggedValues(status);
        metadataDAO.lockVariablesForChangesIfNeeded(md, status);
        batchDAO.updateBatchInfo(status);

        // Publications are forgotten only after all three writes succeeded.
        statusManager.removePublishedBatches(md, status.getPublishedBatches());
        // headSet is inclusive, so with p1 and p2 done and p3 pending, p1 and p2 are removed and
        // p3 stays.
        metadataBatches.get(md).removeAll(publications.headSet(finishedPublication, true));
        tryToFinishProcessingOf(md);
    }

    /**
     * Ends the processing of the table once it is read and all its publications are stored, and
     * starts its next stamp waiting, if any.
     */
    protected synchronized void tryToFinishProcessingOf(Metadata md) {
        NavigableSet<BatchDAO.PublicationTime> publications = metadataBatches.get(md);
        // Publications are null once an earlier finish removed the entry. While the table is
        // unread or has pending publications, the end of its read or its last completion calls
        // this again.
        if (!readMetadata.contains(md) || (publications != null && !publications.isEmpty())) {
            return;
        }
        // The per-stamp state is cleared before a queued stamp starts, since start puts fresh
        // entries under the same key.
        readMetadata.remove(md);
        metadataBatches.remove(md);
        metadataStamps.remove(md);
        statusManager.remove(md);
        Queue<Metadata> waiting = waitingMetadata.get(md);
        Metadata next = waiting == null ? null : waiting.poll();
        // The processingMetadata entry is kept for the next stamp, so the group stays running and
        // a new cycle does not start the table again.
        if (next != null) {
            start(next);
            return;
        }
        waitingMetadata.remove(md);
        processingMetadata.remove(md);
        log.info("Finished processing of {}", md);
        finishGroupIfIdle(md.getGroupId());
    }

    private synchronized void finishGroupIfIdle(int groupId) {
        boolean idle = processingMetadata.keySet().stream().noneMatch(m -> m.getGroupId() == groupId);
        // Called both at the end of collectAndProcess and after each table finishes; remove
        // returns true only for the first call. Errors are caught so they do not reach the caller.
        if (idle && runningGroups.remove(groupId)) {
            try {
                producerStats.updateReadWriteErrors(groupId);
                listener.onProcessingFinish(new ProcessInfo(instanceId, groupId));
            } catch (Exception e) {
                log.error("Error while finishing the processing of group {}", groupId, e);
            }
        }
    }

    private void start(Metadata md) {
        // The stamp is that of this Metadata; a queued copy brings its own stamp.
        metadataStamps.put(md, md.getLastCheckedUtcStamp());
        // A sorted set, so the in-order scan in onPublished sees publications in PublicationTime
        // order.
        metadataBatches.put(md, new ConcurrentSkipListSet<>());
        stoppedMetadata.remove(md);
        processingExecutor.execute(() -> read(md));
    }

    private void read(Metadata md) {
        // The bound is the read's start aligned down: a read starting at 10:03:17 reads no further
        // than 10:03:00.
        MetaDataQueryToTimeAligner aligner = new MetaDataQueryToTimeAligner(Duration.ofSeconds(timeWindowSeconds),
                clock.instant());
        Instant from = md.getLastCheckedUtcStamp();
        try {
            // With from at 09:55:00, a 300 s window and until at 10:03:00, the windows are 09:55
            // to 10:00 and 10:00 to 10:03, and then the loop ends.
            while (from.isBefore(aligner.getUntil()) && !stoppedMetadata.contains(md)) {
                Instant to = getNextToTime(aligner, md, from);
                BatchDAO.Batch batch = getBatchFor(md, from, to);
                producerStats.collectStatsFor(batch, md.getGroupId());
                if (batch.inError()) {
                    log.warn("{} stops for this cycle: its batch from {} to {} could not be read", md, from, to);
                    // The later windows are not read this cycle, so only stamps up to earlier
                    // publications get stored.
                    break;
                }
                // Empty batches are not tracked; from simply moves past them.
                if (!batch.getBatchData().getData().isEmpty()) {
                    // Registered before publishing, so the completion always finds it.
                    metadataBatches.get(md).add(batch.getPublicationTime());
                    publish(md, batch);
                }
                from = to;
            }
        } catch (Exception e) {
            log.error("Error while reading the data of {}", md, e);
        } finally {
            // This runs in a finally block, so the table can finish even after an exception. The
            // check is handed to updateExecutor so that it is ordered with the publication
            // completions queued there.
            readMetadata.add(md);
            updateExecutor.execute(() -> tryToFinishProcessingOf(md));
        }
    }

    private void publish(Metadata md, BatchDAO.Batch batch) {
        batch.setLogStartTime(clock.instant());
        dataProcessor.process(batch, batchConverter)
                .whenCompleteAsync((failures, error) -> onPublished(md, batch, failures, error), updateExecutor);
    }

    /**
     * A variable whose records failed locks the table; the others are stored as published.
     */
    private void onPublished(Metadata md, BatchDAO.Batch batch, Collection<VariablePublicationException> failures,
            Throwable error) {
        BatchDAO.PublicationTime publication = batch.getPublicationTime();
        NavigableSet<BatchDAO.PublicationTime> publications = metadataBatches.get(md);
        if (publications == null || !publications.contains(publication)) {
            return; // the table stopped in error meanwhile
        }
        try {
            if (error != null) {
                // Wrapped so that an overall failure takes the same catch path as a storing error.
                throw new IllegalStateException(error);
            }
            batch.setLogEndTime(clock.instant());
            // Each failed variable locks the table and stops its further reading.
            failures.forEach(failure -> lock(md, batch, failure));
            Set<String> failed = failures.stream().map(VariablePublicationException::getVariableName)
                    .collect(Collectors.toSet());
            List<VariableData> published = batch.getBatchData().getData().stream()
                    .filter(vd -> !failed.contains(vd.getName())).collect(Collectors.toList());
            if (published.isEmpty()) {
                // Every variable failed, so the publication is dropped; otherwise it would block
                // the in-order scan below.
                publications.remove(publication);
            } else {
                // With partial failure, only the variables that were published are recorded.
                statusManager.addPublishedBatch(md, failed.isEmpty() ? batch : publishedPart(batch, published));
                publication.done();
            }
            BatchDAO.PublicationTime finished = null;
            // finished ends up as the last of the leading run of done publications. With p1 and p2
            // done and p3 pending, it is p2; with p1 pending, it is null even if p2 is done.
            for (BatchDAO.PublicationTime p : publications) {
                if (!p.isDone()) {
                    break;
                }
                finished = p;
            }
            if (finished != null) {
                updatePublicationStatus(md, publications, finished);
            } else {
                // Nothing can be stored yet, but the table may still finish if its reading has
                // ended.
                tryToFinishProcessingOf(md);
            }
        } catch (Exception e) {
            // the stored stamps stay, so a next cycle reads the table again from them
            log.error("Cannot store the publications of {} up to {}, it stops for this cycle", md,
                    publication.getUntil(), e);
            stoppedMetadata.add(md);
            // Clearing lets tryToFinishProcessingOf end the table. Later completions then find no
            // entry and return early.
            publications.clear();
            tryToFinishProcessingOf(md);
        }
    }

    private void lock(Metadata md, BatchDAO.Batch batch, VariablePublicationException failure) {
        log.error("Locking {} for variable {}", md, failure.getVariableName(), failure);
        producerStats.incrementPublishError(md.getGroupId());
        stoppedMetadata.add(md);
        // The lock reason is set on a copy at the batch's stamp, leaving the shared Metadata
        // unchanged.
        Metadata locked = batch.getMetadata().checkedAt(batch.getMetadata().getLastCheckedUtcStamp());
        locked.setLockedDue(failure);
        // The publication's until is passed as the next stamp.
        metadataDAO.lockMetadata(locked, batch.getPublicationTime().getUntil());
    }

    private BatchDAO.Batch publishedPart(BatchDAO.Batch batch, List<VariableData> published) {
        BatchDAO.Batch part = BatchDAO.Batch.builder()
                .metadata(batch.getMetadata())
                .from(batch.getFrom())
                .batchData(new BatchData<>(batch.getBatchData().getId(), published))
                .publicationTime(batch.getPublicationTime())
                .queryTime(batch.getQueryTime())
                .build();
        // The log times are set after build, carried over from the whole batch.
        part.setLogStartTime(batch.getLogStartTime());
        part.setLogEndTime(batch.getLogEndTime());
        return part;
    }
}
