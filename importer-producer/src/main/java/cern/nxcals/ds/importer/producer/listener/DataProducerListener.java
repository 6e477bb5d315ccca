package cern.nxcals.ds.importer.producer.listener;

import java.time.Instant;

import lombok.Data;

/**
 * Told of the life cycle of a group's transfer.
 */
public interface DataProducerListener {
    void onProcessingStart(ProcessInfo processInfo);

    void onProcessingFinish(ProcessInfo processInfo);

    void onShutdown(ProcessInfo processInfo);

    void onInitialProcessingScheduled(ProcessInfo processInfo, Instant startUtcStamp);

    /**
     * Which program instance transfers which group.
     */
    @Data
    class ProcessInfo {
        private final int instanceId;
        private final int groupId;
    }
}
