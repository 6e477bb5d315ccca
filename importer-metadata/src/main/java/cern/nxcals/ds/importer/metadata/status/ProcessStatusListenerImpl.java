package cern.nxcals.ds.importer.metadata.status;

import cern.nxcals.ds.importer.common.model.ProcessState;
import cern.nxcals.ds.importer.metadata.status.model.ProcessStatusListener;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps the state of the metadata process (RUNNING during a run, SCHEDULED between runs, STOPPED
 * after shutdown) and the start of the last run, and logs each change with the run's duration.
 */
@Component
public class ProcessStatusListenerImpl implements ProcessStatusListener {
    private static final Logger log = LoggerFactory.getLogger(ProcessStatusListenerImpl.class);

    private final Clock clock = Clock.systemDefaultZone();
    @Getter
    private volatile ProcessState state = ProcessState.SCHEDULED;
    @Getter
    private volatile Instant lastStartUtcStamp;

    @Override
    public void onProcessingStart() {
        state = ProcessState.RUNNING;
        lastStartUtcStamp = clock.instant();
        log.info("Metadata processing started at {}", lastStartUtcStamp);
    }

    @Override
    public void onProcessingFinish() {
        // Milliseconds converted to seconds, e.g. 1500 ms gives 1.5.
        double lastRunDuration = Duration.between(lastStartUtcStamp, clock.instant()).toMillis() / 1000.0;
        state = ProcessState.SCHEDULED;
        log.info("Metadata processing finished in {} s", lastRunDuration);
    }

    @Override
    public void onShutdown() {
        state = ProcessState.STOPPED;
        log.info("Metadata processing stopped");
    }
}
