/*
 * Keeps the in-memory set of summaries of batches published so far, one set per metadata key, and
 * turns them into a publication status on request. Callers add a summary for each published batch,
 * ask for the status up to some until instant, then remove the summaries that status contained;
 * remove drops a key entirely. The status gathers the newest logged value per variable across the
 * chosen batches and the union of newly registered variables. It also picks the most common
 * aligned stamp among those values.
 */
package cern.nxcals.ds.importer.producer.status;

import cern.nxcals.ds.importer.producer.MetaDataQueryToTimeAligner;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.model.LastLoggedValue;
import cern.nxcals.ds.importer.producer.model.Metadata;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Data;
import org.springframework.stereotype.Component;

@Component
public class PublicationStatusManagerImpl implements PublicationStatusManager {

    /**
     * Both levels are concurrent collections, so adds, reads and removals can come from different
     * threads without external locking.
     */
    private final Map<Metadata, Set<BatchInfo>> metaBatchInfo = new ConcurrentHashMap<>();

    @Override
    public void addPublishedBatch(Metadata metadata, BatchDAO.Batch batch) {
        // The set is created on first use of a key; because BatchInfo equality uses group, table,
        // from and until, adding a summary of the same batch window again leaves the existing one
        // in place.
        metaBatchInfo.computeIfAbsent(metadata, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()))
                .add(new BatchInfo(batch));
    }

    @Override
    public PublicationStatus getPublicationStatus(Metadata metadata, Instant until) {
        // Only batches whose until is at or before the requested instant are included.
        Collection<BatchInfo> processedBatches = getPublishedBatches(metadata, until);
        return new PublicationStatus(metadata.getGroupId(), processedBatches);
    }

    @Override
    public void removePublishedBatches(Metadata metadata, Collection<BatchInfo> processedBatches) {
        if (!metaBatchInfo.containsKey(metadata)) {
            return;
        }
        // Removal relies on BatchInfo equality, so the collection taken from a returned
        // PublicationStatus can be passed straight back.
        metaBatchInfo.get(metadata).removeAll(processedBatches);
    }

    @Override
    public void remove(Metadata metadata) {
        metaBatchInfo.remove(metadata);
    }

    private Collection<BatchInfo> getPublishedBatches(Metadata metadata, Instant until) {
        // A fresh set is returned, so later additions or removals in the stored set do not alter
        // the result.
        Collection<BatchInfo> publishedBatches = new HashSet<>();
        if (!metaBatchInfo.containsKey(metadata)) {
            return publishedBatches;
        }
        Set<BatchInfo> metadataBatches = metaBatchInfo.get(metadata);
        for (BatchInfo batchInfo : metadataBatches) {
            // Example: with until at second 100, batches ending at 99 and 100 are selected and one
            // ending at 101 is not.
            if (!batchInfo.getUntil().isAfter(until)) {
                publishedBatches.add(batchInfo);
            }
        }
        return publishedBatches;
    }

    @Data
    public static class PublicationStatus {
        private final int groupId;
        private final Collection<BatchInfo> publishedBatches;
        private final Collection<VariableAndStamp> lastLoggedValues;
        private final Collection<VariableAndStatus> registeredEntities;
        private final Timestamp lastCheckedStamp;
        private final Set<Timestamp> lastCheckedStamps;

        public PublicationStatus(int groupId, Collection<BatchInfo> processedBatches) {
            this.groupId = groupId;
            this.publishedBatches = processedBatches;
            // Order matters: the two stamp calculations below read lastLoggedValues, so it must be
            // filled first.
            this.lastLoggedValues = processLastLoggedValues();
            this.registeredEntities = processRegisteredEntities();
            this.lastCheckedStamp = calculateLastCheckedStamp();
            this.lastCheckedStamps = calculateLastCheckedStamps();
        }

        /**
         * The distinct aligned stamps of all variables, taken as the grouping map's keys.
         */
        private Set<Timestamp> calculateLastCheckedStamps() {
            return lastLoggedValues.stream()
                    .collect(Collectors.groupingBy(VariableAndStamp::getLastCheckedStamp))
                    .keySet();
        }

        private Timestamp calculateLastCheckedStamp() {
            // Picks the aligned stamp shared by the most variables, e.g. three variables aligned
            // to T1 and one to T2 give T1; on a tie the pick follows the grouping map's iteration
            // order. Throws IllegalStateException when there are no logged values, for instance
            // when no batches qualify.
            return lastLoggedValues.stream()
                    .collect(Collectors.groupingBy(VariableAndStamp::getLastCheckedStamp))
                    .entrySet().stream()
                    .sorted(Comparator.comparing((Map.Entry<Timestamp, List<VariableAndStamp>> e) -> e.getValue().size()).reversed())
                    .findFirst()
                    .map(Map.Entry::getKey)
                    .orElseThrow(() -> new IllegalStateException("Cannot find last checked stamp from published batches"));
        }

        private Collection<VariableAndStatus> processRegisteredEntities() {
            Set<VariableAndStatus> registered = new HashSet<>();
            for (BatchInfo batchInfo : publishedBatches) {
                registered.addAll(batchInfo.getRegisteredEntities());
            }
            return registered;
        }

        private Collection<VariableAndStamp> processLastLoggedValues() {
            Map<Long, LastLoggedValue> loggedValues = new HashMap<>();
            for (BatchInfo batchInfo : publishedBatches) {
                for (LastLoggedValue varData : batchInfo.getLastLoggedValues().values()) {
                    // Same newest-stamp rule as in BatchInfo, now applied across batches so each
                    // variable ends with one value.
                    loggedValues.merge(varData.getVariableId(), varData,
                            (o, n) -> n.getValue().getStamp().isAfter(o.getValue().getStamp()) ? n : o);
                }
            }

            // Each entry keeps the raw stamp, the stamp passed through
            // MetaDataQueryToTimeAligner.alignTime with true as the checked stamp, and the value's
            // string form.
            return loggedValues.values().stream()
                    .map(e -> new VariableAndStamp(e.getVariableId(),
                            Timestamp.from(e.getValue().getStamp()),
                            Timestamp.from(MetaDataQueryToTimeAligner.alignTime(e.getValue().getStamp(), true)),
                            e.getValue().getValue().toString()))
                    .collect(Collectors.toList());
        }
    }
}
