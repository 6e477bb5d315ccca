/*
 * Drives the periodic metadata import. A scheduled task calls process, which can first re-verify
 * variables already registered, then registers pending ones, then applies queued variable changes.
 * Registration and verification hand each variable to a worker pool in fixed-size slices. Workers
 * flag outcomes by changing each LocalVariable's status, and once all futures have finished the
 * DAO persists only the flagged rows. Changes are applied one at a time and recorded as
 * VariableUpdates that share one timestamp. Error counts from each stage go to the stats
 * collector, and the status listener marks the start and end of each pass.
 */
package cern.nxcals.ds.importer.metadata.scheduler;

import cern.nxcals.ds.importer.common.model.VariableChangeStatus;
import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.metadata.consistency.MetadataStatsCollector;
import cern.nxcals.ds.importer.metadata.dao.VariableDAO;
import cern.nxcals.ds.importer.metadata.hierarchy.HierarchyRegistrationService;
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
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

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
	private final VariableDAO variableDAO;
	private final VariableRegistrationService variableService;
	private final ScheduledExecutorService executor;
	private final ExecutorService workerExecutor;
	private final ProcessStatusListener processStatusListener;
	private final MetadataStatsCollector statsCollector;
	private final Clock clock;

	/**
	 * Period between scheduled runs in seconds; defaults to 120.
	 */
	@Value("${tim.metadata.service.check.seconds:120}")
	private int schedulerDelay;
	/**
	 * Largest number of variables handed to the worker pool per slice; defaults to 10000.
	 */
	@Value("${tim.metadata.service.variable.registration.batch.size:10000}")
	private int variableRegistrationBatchSize;
	/**
	 * The verification step runs only when this is set; it is off by default.
	 */
	@Value("${tim.metadata.service.variable.registration.verify:false}")
	private boolean verifyRegisteredVariables;

	private static final String CHANGE_VARIABLE_ERROR_MSG = "Error while changing variable definition {}";

	/**
	 * Uses the system default clock; the package-private constructor lets tests pass a fixed
	 * clock.
	 */
	@Autowired
	public ServiceManager(VariableDAO variableDAO, VariableRegistrationService variableService,
			HierarchyRegistrationService hierarchyService,
			@Qualifier("metadataExecutor") ScheduledExecutorService executor, ExecutorService workerExecutor,
			ProcessStatusListener processStatusListener, MetadataStatsCollector statsCollector) {
		this(variableDAO, variableService, executor, workerExecutor,
				processStatusListener, statsCollector, Clock.systemDefaultZone());
	}

	@VisibleForTesting
	ServiceManager(VariableDAO variableDAO, VariableRegistrationService variableService,
			ScheduledExecutorService executor, ExecutorService workerExecutor,
			ProcessStatusListener processStatusListener, MetadataStatsCollector statsCollector, Clock clock) {
		// A null dependency fails at construction instead of during the first scheduled run.
		this.variableDAO = Objects.requireNonNull(variableDAO);
		this.variableService = Objects.requireNonNull(variableService);
		this.executor = Objects.requireNonNull(executor);
		this.workerExecutor = Objects.requireNonNull(workerExecutor);
		this.processStatusListener = Objects.requireNonNull(processStatusListener);
		this.statsCollector = Objects.requireNonNull(statsCollector);
		this.clock = Objects.requireNonNull(clock);
	}

	@PostConstruct
	public void run() {
		// Every Exception is caught because a ScheduledExecutorService stops running a periodic
		// task once that task throws. The stat is set to 1 on failure and back to 0 after a clean
		// pass. The first run starts at once, with an initial delay of 0.
		executor.scheduleAtFixedRate(() -> {
			try {
				this.process();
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

			// Verification runs before registration, so a variable demoted to REGISTERED_ENTITY is
			// registered again in the same pass.
			if (verifyRegisteredVariables) {
				verifyRegisteredVariables();
			}

			registerVariables();

			processVariableChanges();
		} catch (Exception e) {
			log.error("Exception processing metadata", e);
			// The exception is rethrown so the scheduled wrapper records the general error, and
			// the finally block still signals that processing has finished.
			throw e;
		} finally {
			processStatusListener.onProcessingFinish();
		}
	}

	private void registerVariables() {
		List<LocalVariable> variables = variableDAO.getVariablesToRegister();
		// Without this early return the do-while would run once on an empty list; the registration
		// error stat is left unchanged.
		if (CollectionUtils.isEmpty(variables)) {
			log.debug("No variables to register detected");
			return;
		}
		int fromIndex = 0;
		int registrationErrors = 0;
		do {
			// Slices are clipped at the list end: 25000 variables with a batch size of 10000 give
			// [0,10000), [10000,20000) and [20000,25000).
			int toIndex = fromIndex + variableRegistrationBatchSize > variables.size() ? variables.size() :
					fromIndex + variableRegistrationBatchSize;
			List<LocalVariable> sublist = variables.subList(fromIndex, toIndex);
			log.info("Registering variables {} - {} / {}", fromIndex, toIndex, variables.size());
			// Each slice is waited for and persisted before the next slice starts.
			registrationErrors += registerVariables(sublist);
			fromIndex = toIndex;
		} while (fromIndex < variables.size());
		statsCollector.variableRegistrationErrors(registrationErrors);
	}

	private int registerVariables(List<LocalVariable> variables) {
		List<Future<Integer>> futures = new ArrayList<>();
		for (LocalVariable variable : variables) {
			// Each task returns 1 on failure and 0 on success; success switches the shared
			// LocalVariable to REGISTERED_VARIABLE, the status the DAO filters on.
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

		// Waiting on every future first makes each worker's status change visible here before the
		// DAO reads it. Failed variables stay REGISTERED_ENTITY and are tried again on the next
		// run.
		int registrationErrors = waitUntilCompleted(futures);
		variableDAO.updateRegisteredVariables(variables);

		return registrationErrors;
	}

	private void verifyRegisteredVariables() {
		List<LocalVariable> variables = variableDAO.getRegisteredVariables();
		if (CollectionUtils.isEmpty(variables)) {
			return;
		}
		int fromIndex = 0;
		int misconfiguredVariables = 0;
		do {
			int toIndex = fromIndex + variableRegistrationBatchSize > variables.size() ? variables.size() :
					fromIndex + variableRegistrationBatchSize;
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
					// A failed check demotes the variable to REGISTERED_ENTITY and counts it. An
					// exception also counts, but leaves the status as it is, so that variable is
					// not rewritten.
					if (!variableService.verifyRegisteredVariable(variable)) {
						log.info("The variable was set as registered but the verification failed: {}", variable);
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
		variableDAO.updateRegisteredVariablesAsRegisteredEntities(variables);

		return misconfiguredVariables;
	}

	/**
	 * Blocks on each future in turn and sums their 0 or 1 results; a get that itself fails adds
	 * one. For example, results 0 and 1 plus one failed get give 2.
	 */
	private int waitUntilCompleted(List<Future<Integer>> futures) {
		int errors = 0;
		for (Future<Integer> future : futures) {
			try {
				errors += future.get();
			} catch (Exception e) {
				errors++;
				log.error("Exception waiting for futures to complete: ", e);
			}
		}
		return errors;
	}

	private void processVariableChanges() {
		Collection<VariableChange> changes = variableDAO.getVariableChanges();
		if (CollectionUtils.isEmpty(changes)) {
			log.debug("No variable changes detected");
			return;
		}

		log.info("Detected {} variable changes to be made", changes.size());
		// One instant is taken for the whole pass, so every update row gets the same status time.
		Instant at = clock.instant();
		// Changes are applied one after another on this thread, in the order the query returns
		// them, not on the worker pool.
		List<VariableUpdate> updates = changes.stream()
				.map(u -> updateVariable(u, at))
				.collect(LinkedList::new, LinkedList::add, LinkedList::addAll);

		// All attempts are persisted together; the error stat then counts updates whose status is
		// ERROR.
		variableDAO.updateVariableChanges(updates);
		Long errors = updates.stream().filter(
				u -> VariableChangeStatus.ERROR.name().equals(u.getStatus())).count();
		statsCollector.variableChangeErrors(errors.intValue());
	}

	private VariableUpdate updateVariable(VariableChange change, Instant at) {
		// The builder always carries the change and the timestamp; only a failure adds an error
		// message.
		VariableUpdate.VariableUpdateBuilder builder = VariableUpdate.builder().change(change).at(Timestamp.from(at));
		try {
			variableService.changeVariable(change);
			// A name stamp is inserted only for a real rename, using the instant the registration
			// service reports; a change that keeps the same name skips it.
			if (!change.getOldName().equals(change.getNewName())) {
				Instant atStamp = variableService.getVariableRenameInstant(change);
				variableDAO.insertVariableNameStamp(change.getChangeId(), atStamp);
			}
		} catch (RenameVariableException e) {
			// A rename failure triggers an attempt to move the variable that holds the target name
			// aside, but this change is still recorded with its error message.
			tryRenamingObsoleteVariable(change);
			log.error(CHANGE_VARIABLE_ERROR_MSG, e);
			builder.errorMsg(e.getMessage());
		} catch (Exception e) {
			log.error(CHANGE_VARIABLE_ERROR_MSG, e);
			// Caps the message at 4000 characters; StringUtils.abbreviate ends a longer message
			// with "..." within that length.
			builder.errorMsg(StringUtils.abbreviate(e.getMessage(), 4000));
		}

		return builder.build();
	}

	private boolean tryRenamingObsoleteVariable(VariableChange change) {
		// If an active meta_variables row holds the target name, nothing is renamed and false is
		// returned.
		if (variableDAO.isVariableActive(change.getNewName())) {
			log.debug("The variable {} is still active, removing it is not possible", change.getNewName());
			return false;
		}

		try {
			ZonedDateTime now = Instant.now(clock).atZone(ZoneId.systemDefault());
			// The suffix joins year, month, day and second of day without padding; for example, at
			// 01:00:00 the last part is 3600, and a month of 3 adds a single digit.
			String obsoleteVariableName = change.getNewName() + "_OBSOLETE_" + now.get(ChronoField.YEAR) + now.get(ChronoField.MONTH_OF_YEAR)
					+ now.get(ChronoField.DAY_OF_MONTH) + "_" + now.get(ChronoField.SECOND_OF_DAY);

			VariableChange obsoleteVariableChange = VariableChange.builder()
					.oldName(change.getNewName())
					.newName(obsoleteVariableName)
					.datatype(change.getDatatype())
					.declaredType(change.getDeclaredType())
					.description("Obsolete variable")
					.unit(change.getUnit()).build();
			// Renames the variable holding the target name first, then deletes the local obsolete
			// row. A failure in the rename skips the delete, and any exception is logged and gives
			// false.
			variableService.changeVariable(obsoleteVariableChange);
			variableDAO.deleteObsoleteVariable(change.getNewName());
			return true;
		} catch (Exception e) {
			log.error("Exception renaming obsolete variable", e);
			return false;
		}
	}
}
