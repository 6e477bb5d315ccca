/*
 * Picks one IDataProducer bean by the producer.type setting and, once the Spring application is
 * ready, schedules that producer's collectAndProcess call for every configured group on the
 * group's own cron trigger in the shared ThreadPoolTaskScheduler. Before a group is scheduled, its
 * node connection is updated and the listener is told the first run instant. On shutdown the
 * listener is told once for each configured group, under the same instance id.
 */
package cern.nxcals.ds.importer.app.scheduler;

import cern.nxcals.ds.importer.app.dao.GroupToNodeConnectionDAO;
import cern.nxcals.ds.importer.producer.IDataProducer;
import cern.nxcals.ds.importer.producer.listener.DataProducerListener;
import cern.nxcals.ds.importer.producer.listener.DataProducerListener.ProcessInfo;
import cern.nxcals.ds.importer.producer.scheduler.SchedulerConfig;

import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.SimpleTriggerContext;
import org.springframework.stereotype.Component;

/**
 * Runs the chosen producer on the cron of each configured transfer group, once the program is
 * ready. The setting producer.type names the producer: parallel (data by SQL query) or sequential
 * (data by the stored procedure).
 */
@Component
public class TransferScheduler {
    private static final Logger log = LoggerFactory.getLogger(TransferScheduler.class);

    private final ThreadPoolTaskScheduler dataCheckExecutor;
    private final List<SchedulerConfig> schedulerConfigs;
    private final GroupToNodeConnectionDAO nodeConnectionDAO;
    private final DataProducerListener listener;
    private final IDataProducer producer;

    /**
     * Defaults to 1; in this class it only tags the ProcessInfo values sent to the listener.
     */
    @Value("${producer.instance.id:1}")
    private int instanceId;

    @Autowired
    public TransferScheduler(ThreadPoolTaskScheduler dataCheckExecutor, List<SchedulerConfig> schedulerConfigs,
            GroupToNodeConnectionDAO nodeConnectionDAO, DataProducerListener listener,
            Map<String, IDataProducer> producers, @Value("${producer.type:parallel}") String producerType) {
        this.dataCheckExecutor = dataCheckExecutor;
        this.schedulerConfigs = schedulerConfigs;
        this.nodeConnectionDAO = nodeConnectionDAO;
        this.listener = listener;
        // The injected map is keyed by bean name, so producer.type parallel looks up the bean
        // named parallelDataProducer; an unknown type fails construction and lists the known
        // names.
        this.producer = producers.get(producerType + "DataProducer");
        if (producer == null) {
            throw new IllegalArgumentException("Unknown producer.type " + producerType + ", known: " + producers.keySet());
        }
    }

    @EventListener(ApplicationReadyEvent.class)
    public void schedule() {
        for (SchedulerConfig config : schedulerConfigs) {
            int groupId = config.getGroupId();
            nodeConnectionDAO.updateNodeConnection(groupId);
            // The cron expression comes straight from the group's configuration.
            CronTrigger trigger = new CronTrigger(config.getScheduledAtCron());
            // A fresh SimpleTriggerContext has no previous run, so nextExecutionTime gives the
            // first cron match after the current time; it is reported before the task is handed to
            // the scheduler.
            listener.onInitialProcessingScheduled(new ProcessInfo(instanceId, groupId),
                    trigger.nextExecutionTime(new SimpleTriggerContext()).toInstant());
            // groupId is a new local on each loop pass, so each lambda keeps its own group; all
            // groups share the one producer instance and the executor's threads.
            dataCheckExecutor.schedule(() -> producer.collectAndProcess(groupId), trigger);
            log.info("Transfer of group {} scheduled at {} with {}", groupId, config.getScheduledAtCron(), producer);
        }
    }

    @PreDestroy
    public void shutdown() {
        // Sends one shutdown notice for every entry in schedulerConfigs, whether or not its
        // schedule was set up.
        schedulerConfigs.forEach(config -> listener.onShutdown(new ProcessInfo(instanceId, config.getGroupId())));
    }
}
