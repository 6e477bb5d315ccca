package cern.nxcals.ds.importer.producer.model;

import cern.nxcals.ds.importer.common.model.ProcessState;

import java.time.Instant;

import lombok.Builder;
import lombok.Data;

/**
 * A row of the transfer job statuses: the state of one group's transfer and its last run.
 */
@Data
@Builder
public class ProcessStatus {
    private int jobId;
    private int groupId;
    private String hostname;
    private String enabled;
    private ProcessState state;
    /**
     * In seconds.
     */
    private double lastRunDuration;
    private Instant lastStartUtcStamp;
    private Instant nextStartUtcStamp;
}
