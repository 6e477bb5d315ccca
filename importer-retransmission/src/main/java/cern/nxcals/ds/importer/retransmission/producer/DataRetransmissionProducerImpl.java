/*
 * Runs a one-off retransmission on top of DataProducer. Each entry point resets the per-run
 * fields, loads metadata for the RDB source from the start instant and hands it to the base
 * collectAndProcess. It then polls processingMetadata until it is empty and logs the outcome. For
 * each metadata and time range, getBatchFor clips the range to the run's end and fetches the batch
 * through the DAO. It records the earliest failed batch, drops excluded variables and can rewrite
 * the group. All run state lives in instance fields, so a second run started during the first
 * would overwrite them.
 */
package cern.nxcals.ds.importer.retransmission.producer;

import cern.nxcals.common.concurrent.AutoCloseableLock;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.producer.DataProcessor;
import cern.nxcals.ds.importer.producer.DataProducer;
import cern.nxcals.ds.importer.producer.DefaultBatchConverter;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.listener.DataProducerListener;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.stats.ProducerStats;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManager;
import cern.nxcals.ds.importer.retransmission.dao.RetransmissionBatchDAO;
import cern.nxcals.ds.importer.retransmission.dao.RetransmissionMetadataDAO;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class DataRetransmissionProducerImpl extends DataProducer implements IRetransmissionDataProducer {
    private static final Logger log = LoggerFactory.getLogger(DataRetransmissionProducerImpl.class);

    /**
     * Empty means every variable of the source; collectAndProcessAll sets it to a new empty list.
     */
    private List<Long> variableIds;
    /**
     * Null or empty means no variable is excluded; only collectAndProcessAll fills these two sets.
     */
    private HashSet<Long> excludeVariableIds;
    private HashSet<String> excludeVariableNames;
    /**
     * Exclusive upper bound of the run; null means batches are not clipped.
     */
    private Instant until;
    /**
     * When non-empty, this value is written as the group of every fetched variable's data.
     */
    private String toSource;
    /**
     * Earliest-starting failed batch of the run; worker threads write it and the run thread reads
     * it after waiting, hence volatile.
     */
    private volatile BatchDAO.Batch batchInError;

    @Autowired
    public DataRetransmissionProducerImpl(
            @Qualifier("producerExecutor") Executor processingExecutor,
            @Qualifier("stateUpdater") Executor updateExecutor,
            DataProcessor dataProcessor,
            RetransmissionMetadataDAO metadataDAO,
            BatchDAO batchDAO,
            DataProducerListener listener,
            ProducerStats producerStats,
            PublicationStatusManager statusManager,
            DefaultBatchConverter batchConverter
    ) {
        // run casts metadataDAO to RetransmissionMetadataDAO, and getBatchFor casts batchDAO to
        // RetransmissionBatchDAO in some branches, so the injected BatchDAO must be that subtype
        // or those branches throw ClassCastException.
        super(processingExecutor, updateExecutor, dataProcessor, metadataDAO, batchDAO, listener, Clock.systemDefaultZone(),
                producerStats, statusManager, batchConverter);
    }

    @Override
    public void collectAndProcess(int groupId) {
        throw new RuntimeException("Collect and process by groupId is not implemented!");
    }

    @Override
    public void collectAndProcessAll(String rdbSource, Instant from, Instant to, List<Long> excludeVariableIds, List<String> excludeVariableNames) {
        // Resets every per-run field first, because getBatchFor reads them and a value left from
        // an earlier run would clip, filter or regroup this one.
        batchInError = null;
        this.variableIds = new ArrayList<>();
        this.toSource = null;
        this.excludeVariableIds = excludeVariableIds == null ? null : new HashSet<>(excludeVariableIds);
        this.excludeVariableNames = excludeVariableNames == null ? null : new HashSet<>(excludeVariableNames);
        until = to;
        run(rdbSource, from);
    }

    @Override
    public void collectAndProcess(String rdbSource, String toSource, Instant from, Instant to, List<Long> variableIds) {
        batchInError = null;
        this.variableIds = variableIds;
        this.toSource = toSource;
        this.excludeVariableIds = null;
        this.excludeVariableNames = null;
        until = to;
        run(rdbSource, from);
    }

    private void run(String rdbSource, Instant from) {
        // Metadata is looked up from the start instant, and nothing is processed when none
        // matches.
        Collection<Metadata> metadata = ((RetransmissionMetadataDAO)metadataDAO).getMetadata(from, rdbSource);

        if (CollectionUtils.isEmpty(metadata)) {
            log.warn("No metadata found for rdb source: {}", rdbSource);
            return;
        }

        super.collectAndProcess(metadata);
        // Waits until processingMetadata is empty so that batchInError reflects the batches before
        // the outcome is logged.
        waitForCompletion();

        // Worker threads set batchInError only on failure. If several batches fail, the one that
        // starts first is reported.
        if (batchInError == null) {
            log.warn("Please send an e-mail to data-team@mail.example specifying the data retransmission performed " +
                    "so they can remove data duplicates");
        } else {
            log.warn("Error getting batch from {}", batchInError.getFrom());
            log.warn("Please resume the data re-transfer from {}", batchInError.getFrom());
        }
    }

    private void waitForCompletion() {
        try {
            do {
                // The do-while always sleeps at least once and checks every 500 ms.
                Thread.sleep(500);
            } while (!super.processingMetadata.isEmpty());
        } catch (InterruptedException e) {
            log.warn("Wait thread was interrupted, exiting loop", e);
            // Restores the interrupt flag; run then reports whatever batchInError holds at that
            // moment.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected BatchDAO.Batch getBatchFor(Metadata md, Instant from, Instant to) {
        Metadata checkedAt;
        try (AutoCloseableLock ignored = getLockFor(md)) {
            // Reads this metadata's stored stamp while holding the lock from getLockFor and
            // derives the Metadata passed to the DAO.
            checkedAt = md.checkedAt(metadataStamps.get(md));
        }

        Instant toStamp = to;

        // Example: with until 12:00, a batch from 11:00 to 13:00 gets toStamp 11:59:59.999. A
        // batch starting at or after 12:00 gets an empty batch from the DAO and no query is made.
        if (until != null) {
            if (!from.isBefore(until)) {
                log.info("Returning empty batch since to timestamp {} is after selected to in retransmission range {}", to, until);
                return ((RetransmissionBatchDAO) batchDAO).getEmptyBatchFor(checkedAt, from, to);
            } else {
                if (from.isBefore(until) && !to.isBefore(until)) {
                    toStamp = until.minusMillis(1);
                }
            }
        }

        BatchDAO.Batch batch;
        // An empty id list, whether set by collectAndProcessAll or passed by a caller, queries all
        // variables of the metadata.
        if (variableIds.isEmpty()) {
            batch = batchDAO.getBatchFor(checkedAt, from, toStamp);
        } else {
            batch = ((RetransmissionBatchDAO) batchDAO).getBatchFor(checkedAt, variableIds, from, toStamp);
        }
        // Failed batches are returned as they are, without exclusion or regrouping. The
        // synchronized compare keeps the failed batch with the earliest from across threads.
        if (batch.inError()) {
            log.info("Got batch in error!", batch);
            synchronized (this) {
                if (batchInError == null || batch.getFrom().isBefore(batchInError.getFrom())) {
                    batchInError = batch;
                }
            }
            return batch;
        }

        // Filtering runs before regrouping, so only the variables that remain are regrouped.
        batch = removeExcludedVariables(batch);
        batch = replaceToRdbSource(batch);

        return batch;
    }

    /**
     * Changes the VariableData objects in place and returns the same batch.
     */
    private BatchDAO.Batch replaceToRdbSource(BatchDAO.Batch batch) {
        if (StringUtils.isEmpty(toSource)) {
            return batch;
        }
        Collection<VariableData> data = batch.getBatchData().getData();
        for (VariableData vd : data) {
            vd.setGroup(toSource);
        }
        return batch;
    }

    /**
     * Builds a new batch holding only variables whose id and name are both not excluded. It copies
     * metadata, from, batch id, publication time and query time. With no exclusions the input
     * batch is returned unchanged. Example: ids {5} and names {"X"} drop variable 5 and any
     * variable named X.
     */
    private BatchDAO.Batch removeExcludedVariables(BatchDAO.Batch batch) {
        if ((excludeVariableIds != null && !excludeVariableIds.isEmpty()) || (excludeVariableNames != null && !excludeVariableNames.isEmpty())) {
            Collection<VariableData> oldData = batch.getBatchData().getData();
            Collection<VariableData> newData = new ArrayList<>();

            for (VariableData vd : oldData) {
                if (!isVariableIdExcluded(vd.getVariableId()) && !isVariableNameExcluded(vd.getName())) {
                    newData.add(vd);
                }
            }

            return BatchDAO.Batch.builder()
                    .metadata(batch.getMetadata())
                    .from(batch.getFrom())
                    .batchData(new BatchData(batch.getBatchData().getId(), newData))
                    .publicationTime(batch.getPublicationTime())
                    .queryTime(batch.getQueryTime())
                    .build();
        }

        return batch;
    }

    private boolean isVariableIdExcluded(Long variableId) {
        return excludeVariableIds != null && excludeVariableIds.contains(variableId);
    }

    private boolean isVariableNameExcluded(String name) {
        return excludeVariableNames != null && excludeVariableNames.contains(name);
    }
}
