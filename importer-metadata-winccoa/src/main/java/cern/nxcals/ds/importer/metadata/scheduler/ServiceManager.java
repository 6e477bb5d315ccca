/*
 * Runs a periodic metadata synchronisation cycle. On startup it schedules process() at a fixed
 * rate, and each cycle reads pending work from MetadataDAO, passes it to the registration services
 * and writes the outcome back. Variables and hierarchy variables are registered in parallel on
 * workerExecutor, while hierarchies and variable changes are handled one by one on the scheduler
 * thread. Worker tasks return error counts that waitUntilCompleted sums before the DAO is updated,
 * and each step reports its count to MetadataStatsCollector. The verifyRegisteredVariables flag
 * carries over between cycles: the hierarchy-variable step rewrites it and the next cycle reads
 * it.
 */
package cern.nxcals.ds.importer.metadata.scheduler;

import cern.nxcals.ds.importer.common.model.VariableChangeStatus;
import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.metadata.consistency.MetadataConsistencyChecker;
import cern.nxcals.ds.importer.metadata.consistency.MetadataStatsCollector;
import cern.nxcals.ds.importer.metadata.dao.MetadataDAO;
import cern.nxcals.ds.importer.metadata.hierarchy.HierarchyRegistrationService;
import cern.nxcals.ds.importer.metadata.hierarchy.exception.UnregisteredHierarchyParentException;
import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.hierarchy.model.LocalHierarchy;
import cern.nxcals.ds.importer.metadata.status.model.ProcessStatusListener;
import cern.nxcals.ds.importer.metadata.variable.VariableRegistrationService;
import cern.nxcals.ds.importer.metadata.variable.exception.RenameVariableException;
import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Timestamp;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ServiceManager {

    private static final Logger log = LoggerFactory.getLogger(ServiceManager.class);

    private final MetadataDAO metadataDAO;
    private final VariableRegistrationService variableService;
    private final HierarchyRegistrationService hierarchyService;
    /**
     * executor runs the cycle itself, while workerExecutor runs the per-variable and per-hierarchy
     * tasks that the cycle submits and then waits on.
     */
    private final ScheduledExecutorService executor;
    private final ExecutorService workerExecutor;
    private final ProcessStatusListener processStatusListener;
    private final MetadataConsistencyChecker consistencyChecker;
    private final MetadataStatsCollector statsCollector;
    /**
     * Supplies the single timestamp stamped on every variable change update of a cycle; the
     * package-private constructor lets tests pass a fixed clock.
     */
    private final Clock clock;

    /**
     * Period in seconds between cycle starts; defaults to 120.
     */
    @Value("${metadata.service.check.seconds:120}")
    private int schedulerDelay;

    /**
     * Number of variables submitted to the worker pool before the cycle waits for them and
     * persists their status; defaults to 10000.
     */
    @Value("${metadata.service.variable.registration.batch.size:10000}")
    private int variableRegistrationBatchSize;

    /**
     * Only the starting value: registerHierarchyVariables overwrites it whenever it has work.
     */
    @Value("${metadata.service.variable.registration.verify:false}")
    private boolean verifyRegisteredVariables;

    @Autowired
    public ServiceManager(MetadataDAO metadataDAO
            , VariableRegistrationService variableService, HierarchyRegistrationService hierarchyService
            , @Qualifier("metadataExecutor") ScheduledExecutorService executor
            , ExecutorService workerExecutor
            , ProcessStatusListener processStatusListener
            , MetadataConsistencyChecker consistencyChecker
            , MetadataStatsCollector statsCollector) {
        // The Spring constructor uses the system clock; only the timestamp from instant() is used,
        // so the zone does not affect results.
        this(metadataDAO, variableService, hierarchyService
                , executor, workerExecutor, processStatusListener
                , consistencyChecker, statsCollector, Clock.systemDefaultZone());
    }

    @VisibleForTesting
    ServiceManager(MetadataDAO metadataDAO
            , VariableRegistrationService variableService, HierarchyRegistrationService hierarchyService
            , ScheduledExecutorService executor
            , ExecutorService workerExecutor
            , ProcessStatusListener processStatusListener
            , MetadataConsistencyChecker consistencyChecker
            , MetadataStatsCollector statsCollector
            , Clock clock) {
        // Every dependency is checked here, so a missing bean fails at construction rather than
        // partway through a cycle.
        this.metadataDAO = Objects.requireNonNull(metadataDAO);
        this.variableService = Objects.requireNonNull(variableService);
        this.hierarchyService = Objects.requireNonNull(hierarchyService);
        this.executor = Objects.requireNonNull(executor);
        this.workerExecutor = Objects.requireNonNull(workerExecutor);
        this.processStatusListener = Objects.requireNonNull(processStatusListener);
        this.consistencyChecker = Objects.requireNonNull(consistencyChecker);
        this.statsCollector = Objects.requireNonNull(statsCollector);
        this.clock = Objects.requireNonNull(clock);
    }

    @PostConstruct
    public void run() {
        // The first cycle starts immediately after bean initialisation. If a cycle outlasts the
        // period, the next one starts late rather than running concurrently.
        executor.scheduleAtFixedRate(() -> {
            // Every exception is caught because a task that throws under scheduleAtFixedRate gets
            // no further runs. The general error gauge is set to 1 for a failed cycle and back to
            // 0 for a successful one.
            try {
                process();
                statsCollector.processGeneralError(0);
            } catch (Exception e) {
                log.error("Error while processing metadata", e);
                statsCollector.processGeneralError(1);
            }
        }, 0, schedulerDelay, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void shutdown() {
        if (processStatusListener != null) {
            processStatusListener.onShutdown();
        }
    }

    @VisibleForTesting
    void process() {
        try {
            processStatusListener.onProcessingStart();

            // Verification runs before registration so that variables it demotes to
            // REGISTERED_ENTITY are written back before registerVariables reads its list in the
            // same cycle.
            if (verifyRegisteredVariables) {
                verifyRegisteredVariables();
            }
            registerVariables();
            registerHierarchies();
            registerHierarchyVariables();
            processVariableChanges();
            processMetadataInconsistencies();

        } catch (Exception e) {
            log.error("Exception processing metadata", e);
            throw e;
        } finally {
            // Runs in finally so that every onProcessingStart is matched by a finish, even when
            // the exception is rethrown to run().
            processStatusListener.onProcessingFinish();
        }
    }

    private void registerVariables() {
        List<LocalVariable> variables = metadataDAO.getVariablesToRegister();

        if (CollectionUtils.isEmpty(variables)) {
            log.debug("No variables to register detected");
            return;
        }

        int fromIndex = 0;
        int registrationErrors = 0;
        do {
            // Clamps the batch end to the list size. For 25000 variables and a batch size of
            // 10000, the batches are [0,10000), [10000,20000) and [20000,25000).
            int toIndex = (fromIndex + variableRegistrationBatchSize) > variables.size() ? variables.size() :
                    (fromIndex + variableRegistrationBatchSize);
            List<LocalVariable> sublist = variables.subList(fromIndex, toIndex);
            log.info("Registering variables {} - {} / {}", fromIndex, toIndex, variables.size());
            // The do-while body always runs at least once, which is sound because the empty case
            // has already returned.
            registrationErrors += registerVariables(sublist);
            fromIndex = toIndex;
        } while (fromIndex < variables.size());

        // Errors from all batches are summed and reported once per cycle.
        statsCollector.variableRegistrationErrors(registrationErrors);
    }

    private int registerVariables(List<LocalVariable> variables) {
        List<Future<Integer>> futures = new ArrayList<>();
        for (LocalVariable variable : variables) {
            // Each variable gets its own task, which returns 1 on failure. The status changes to
            // REGISTERED_VARIABLE only after a successful registration.
            futures.add(workerExecutor.submit(() -> {
                log.info("Registering variable: {}", variable);
                try {
                    variableService.registerVariable(variable);
                    variable.setStatus(VariableStatus.REGISTERED_VARIABLE);
                    return 0;
                } catch (Exception e) {
                    log.error("Exception registering variable {}", variable.getName(), e);
                    return 1;
                }
            }));
        }
        // Waiting first ensures every worker has finished setting statuses before they are
        // persisted. The whole batch is passed, including failed variables whose status is
        // unchanged.
        int registrationErrors = waitUntilCompleted(futures);
        metadataDAO.updateRegisteredVariables(variables);
        return registrationErrors;
    }

    private void verifyRegisteredVariables() {
        List<LocalVariable> variables = metadataDAO.getRegisteredVariables();
        if (CollectionUtils.isEmpty(variables)) {
            return;
        }

        int fromIndex = 0;
        int misconfiguredVariables = 0;
        do {
            int toIndex = (fromIndex + variableRegistrationBatchSize) > variables.size() ? variables.size() :
                    (fromIndex + variableRegistrationBatchSize);
            List<LocalVariable> sublist = variables.subList(fromIndex, toIndex);
            log.info("Verifying registered variables {} - {} / {}", fromIndex, toIndex, variables.size());
            misconfiguredVariables += verifyRegisteredVariables(sublist);
            fromIndex = toIndex;
        } while (fromIndex < variables.size());

        statsCollector.misconfiguredVariables(misconfiguredVariables);

    }

    private int verifyRegisteredVariables(List<LocalVariable> variables) {
        List<Future<Integer>> futures = new ArrayList<>();
        for (LocalVariable variable : variables) {
            futures.add(workerExecutor.submit(() -> {
                try {
                    // A false result demotes the variable to REGISTERED_ENTITY and counts it. An
                    // exception also counts but leaves the status as it is.
                    if (!variableService.verifyRegisteredVariable(variable)) {
                        log.info("The variable was set as registered but the verification failed: {}",
                                variable);
                        variable.setStatus(VariableStatus.REGISTERED_ENTITY);
                        return 1;
                    }
                    return 0;
                } catch (Exception e) {
                    log.error("Exception registering variable {}", variable.getName(), e);
                    return 1;
                }
            }));
        }
        int misconfiguredVariables = waitUntilCompleted(futures);
        // Runs after all futures complete, so the demotions made by worker threads are in place
        // when the batch is written.
        metadataDAO.updateRegisteredVariablesAsRegisteredEntities(variables);
        return misconfiguredVariables;

    }

    /**
     * Blocks on each future in submission order and adds up the returned counts. A get that
     * throws, whether from task failure or interruption, adds one. For example, results 0 and 1
     * plus one failing get give 2.
     */
    private int waitUntilCompleted(List<Future<Integer>> futures) {
        int errors = 0;
        for (Future<Integer> future : futures) {
            try {
                errors += future.get();
            } catch (Exception e) {
                ++errors;
                log.error("Exception waiting for futures to complete: ", e);
            }
        }
        return errors;
    }

    /**
     * Hierarchies are registered sequentially on the scheduler thread. Any failure is counted, but
     * only a missing parent is also recorded for the DAO.
     */
    private void registerHierarchies() {
        Collection<LocalHierarchy> hierarchies = metadataDAO.getHierarchiesToRegister();
        if (CollectionUtils.isEmpty(hierarchies)) {
            log.debug("No hierarchies to register detected");
            return;
        }

        int registrationErrors = 0;
        Map<String, LocalHierarchy> hierarchiesWithUnregisteredParent = new HashMap<>();
        for (LocalHierarchy hierarchy : hierarchies) {
            log.info("Registering hierarchy {}", hierarchy);
            try {
                hierarchyService.registerHierarchy(hierarchy);
            } catch (UnregisteredHierarchyParentException e) {
                log.warn(e.getMessage(), e);
                log.info("Setting parent node as unregistered in NXCALS: {}", hierarchy.getParentNodePath());
                // Keyed by parent path, so several children of the same unregistered parent give a
                // single entry holding the first child seen.
                hierarchiesWithUnregisteredParent.putIfAbsent(hierarchy.getParentNodePath(), hierarchy);
                ++registrationErrors;
            } catch (Exception e) {
                log.error("Exception registering hierarchy {}", hierarchy.getName(), e);
                ++registrationErrors;
            }
        }
        log.info("Total hierarchy registration errors: {}", registrationErrors);
        // Both DAO writes happen after the loop and receive the full collection of hierarchies,
        // including those that failed.
        metadataDAO.setParentHierarchiesAsUnregistered(hierarchiesWithUnregisteredParent.values());
        metadataDAO.updateRegisteredHierarchies(hierarchies);
        statsCollector.hierarchyRegistrationErrors(registrationErrors);
    }

    private void registerHierarchyVariables() {
        Collection<HierarchyVariable> hierVars = metadataDAO.getHierarchyVariablesToRegister();
        if (CollectionUtils.isEmpty(hierVars)) {
            log.debug("No hierarchy variables to register detected");
            return;
        }

        // Groups variables by hierarchy so that each hierarchy is registered in one service call.
        // For example, five variables across hierarchies 3 and 7 become two tasks.
        Map<Long, List<HierarchyVariable>> byHierarchyId = hierVars.stream()
                .collect(Collectors.groupingBy(HierarchyVariable::getHierarchyId));

        List<Future<Integer>> futures = new ArrayList<>();
        for (Map.Entry<Long, List<HierarchyVariable>> entry : byHierarchyId.entrySet()) {
            futures.add(workerExecutor.submit(() -> {
                log.info("Registering {} hierarchy variables for hierarchy {}", entry.getValue().size(),
                        entry.getKey());
                int errors = 0;
                try {
                    hierarchyService.registerHierarchyVariables(entry.getKey(), entry.getValue());
                } catch (Exception e) {
                    log.error("Exception registering hierarchy variables for hierId: {}", entry.getKey(), e);
                    // A failed call counts every variable of that hierarchy, so a hierarchy with 3
                    // variables adds 3 errors.
                    errors = entry.getValue().size();
                }
                // Runs inside the worker task whether or not registration failed, so several tasks
                // may call the DAO concurrently.
                metadataDAO.updateRegisteredHierarchyVariables(entry.getValue());
                log.info("Finished registration of {} hierarchy variables for hierarchy {}", entry.getValue().size(),
                        entry.getKey());
                return errors;
            }));
        }
        int registrationErrors = waitUntilCompleted(futures);
        log.info("Total hierarchyVariable registration errors: {}", registrationErrors);
        statsCollector.hierarchyVariableRegistrationErrors(registrationErrors);

        //If there were any errors, then we need to run the verification again to get the list of failed ones and
        // update them for registration.
        verifyRegisteredVariables = (registrationErrors != 0);
    }

    private void processVariableChanges() {
        Collection<VariableChange> changes = metadataDAO.getVariableChanges();
        if (CollectionUtils.isEmpty(changes)) {
            log.debug("No variable changes detected");
            return;
        }

        log.info("Detected {} variable changes to be made", changes.size());

        // A single instant is taken so that every update of this cycle carries the same timestamp.
        Instant at = clock.instant();
        // Changes are applied one at a time on this thread, in the order the DAO returned them.
        List<VariableUpdate> updates = changes.stream()
                .map(u -> updateVariable(u, at))
                .collect(Collectors.toCollection(LinkedList::new));

        metadataDAO.updateVariableChanges(updates);
        // Only updates whose status equals ERROR's name are counted, and the count is reported as
        // an int.
        Long errors = updates.stream().filter(u -> VariableChangeStatus.ERROR.name().equals(u.getStatus())).count();
        statsCollector.variableChangeErrors(errors.intValue());
    }

    /**
     * Never rethrows a change failure; the failure is recorded as an error message on the update
     * built here, alongside the change and the timestamp.
     */
    private VariableUpdate updateVariable(VariableChange change, Instant at) {
        VariableUpdate.VariableUpdateBuilder builder = VariableUpdate.builder()
                .change(change)
                .at(Timestamp.from(at));

        try {
            variableService.changeVariable(change);
        } catch (RenameVariableException e) {
            log.error("Error while changing variable definition {}", e);
            builder.errorMsg(e.getMessage());
        } catch (Exception e) {
            log.error("Error while changing variable definition {}", e);
            // abbreviate caps the message at 4000 characters, counting the trailing "...", and a
            // null message stays null. A RenameVariableException message is kept in full.
            builder.errorMsg(StringUtils.abbreviate(e.getMessage(), 4000));
        }
        return builder.build();
    }

    private void processMetadataInconsistencies() {
        log.info("Checking metadata inconsistencies between CALS and NXCALS");
        // The inconsistency count is only logged here, and only when it is positive.
        int inconsistencies = consistencyChecker.check();
        if (inconsistencies > 0) {
            log.warn("Metadata inconsistencies between CALS and NXCALS: {}", inconsistencies);
        }
    }
}
