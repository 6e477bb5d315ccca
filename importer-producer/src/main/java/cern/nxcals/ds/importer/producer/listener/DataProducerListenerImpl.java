/*
 * Tracks a processing group's lifecycle in its stored status. Each callback loads the status for
 * the instance and group, changes its state and timestamps, and writes it back through the DAO.
 * onInitialProcessingScheduled and onProcessingStart set lastStartUtcStamp, and onProcessingFinish
 * uses that stamp to compute the run duration, so a finish is expected only after one of them.
 */
package cern.nxcals.ds.importer.producer.listener;

import cern.nxcals.ds.importer.common.model.ProcessState;
import cern.nxcals.ds.importer.producer.dao.ProcessStatusDAO;
import cern.nxcals.ds.importer.producer.model.ProcessStatus;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DataProducerListenerImpl implements DataProducerListener {

    private final ProcessStatusDAO processStatusDAO;

    /**
     * Length of one processing cycle; it is 300 seconds when the property is absent.
     */
    @Value("${producer.batch.window.seconds:300}")
    private int timeWindowSeconds;

    private final Clock clock;

    @Autowired
    public DataProducerListenerImpl(ProcessStatusDAO processStatusDAO) {
        this.processStatusDAO = processStatusDAO;
        // All timestamps come from the system clock, read once per callback.
        this.clock = Clock.systemDefaultZone();
    }

    @Override
    public void onProcessingStart(ProcessInfo processInfo) {
        ProcessStatus status = processStatusDAO.getProcessStatus(processInfo.getInstanceId(),
                processInfo.getGroupId());

        Instant now = clock.instant();
        // A repeated start while already RUNNING keeps the original start stamp and only pushes
        // the next start forward.
        if (status.getState() != ProcessState.RUNNING) {
            status.setState(ProcessState.RUNNING);
            status.setLastStartUtcStamp(now);
        }

        // processing started, adjust nextStart for next cycle
        status.setNextStartUtcStamp(now.plusSeconds(timeWindowSeconds));

        processStatusDAO.updateProcessStatus(status);
    }

    @Override
    public void onProcessingFinish(ProcessInfo processInfo) {
        ProcessStatus status = processStatusDAO.getProcessStatus(processInfo.getInstanceId(),
                processInfo.getGroupId());

        status.setState(ProcessState.SCHEDULED);

        // Gives seconds with millisecond precision, e.g. 1500 ms becomes 1.5.
        double duration = Duration.between(status.getLastStartUtcStamp(), clock.instant()).toMillis() / 1000.0;
        status.setLastRunDuration(duration);

        processStatusDAO.updateProcessStatus(status);
    }

    @Override
    public void onShutdown(ProcessInfo processInfo) {
        ProcessStatus status = processStatusDAO.getProcessStatus(processInfo.getInstanceId(),
                processInfo.getGroupId());

        // Only the state changes on shutdown; the timestamps and last duration stay as they were.
        status.setState(ProcessState.STOPPED);

        processStatusDAO.updateProcessStatus(status);
    }

    @Override
    public void onInitialProcessingScheduled(ProcessInfo processInfo, Instant startUtcStamp) {
        ProcessStatus status = processStatusDAO.getProcessStatus(processInfo.getInstanceId(),
                processInfo.getGroupId());

        status.setState(ProcessState.SCHEDULED);

        // An existing last start stamp survives rescheduling, while the next start is always
        // overwritten.
        if (status.getLastStartUtcStamp() == null) {
            status.setLastStartUtcStamp(startUtcStamp);
        }
        status.setNextStartUtcStamp(startUtcStamp);

        processStatusDAO.updateProcessStatus(status);
    }

}
