/*
 * Spring Boot test of the WinCC OA metadata jobs against the metadata, oracle and kdc servers
 * started by Servers.start. Each test seeds local rows through JDBC, calls
 * serviceManager.process() itself, then checks the platform services, the local status columns and
 * the Micrometer gauges. All tests share one database and one id counter, so rows from earlier
 * tests stay visible and ids never collide.
 */
package cern.nxcals.ds.importer.metadata.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.KeyValues;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.metadata.EntityService;
import cern.nxcals.api.extraction.metadata.HierarchyService;
import cern.nxcals.api.extraction.metadata.InternalServiceClientFactory;
import cern.nxcals.api.extraction.metadata.VariableService;
import cern.nxcals.ds.importer.common.model.ProcessState;
import cern.nxcals.ds.importer.metadata.WinCCOAToNxcalsProxy;
import cern.nxcals.ds.importer.metadata.consistency.MetadataConsistencyChecker;
import cern.nxcals.ds.importer.metadata.query.ConditionBuilder;
import cern.nxcals.ds.importer.metadata.status.ProcessStatusListenerImpl;
import cern.nxcals.stubs.Servers;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * The WinCC OA metadata program's jobs, run by its own ServiceManager against the stand-ins. The
 * schedule's first run is awaited, then each test runs the processing itself.
 */
@SpringBootTest(classes = WinCCOAToNxcalsProxy.class, properties = "metadata.service.check.seconds=3600")
class WinCCOAMetadataProgramTest {
    /**
     * Shared by every insert helper so that variables, categories, hierarchies and changes all get
     * distinct ids; incrementAndGet makes the first id 1001.
     */
    private static final AtomicLong IDS = new AtomicLong(1000);

    @Autowired
    private ServiceManager serviceManager;
    @Autowired
    private ProcessStatusListenerImpl processStatus;
    @Autowired
    private NamedParameterJdbcTemplate db;
    @Autowired
    private VariableService variableService;
    @Autowired
    private EntityService entityService;
    @Autowired
    private HierarchyService hierarchyService;
    @Autowired
    private ConditionBuilder conditions;
    @Autowired
    @Qualifier("variableSystemSpec")
    private SystemSpec winccoa;
    @Autowired
    private MeterRegistry meters;
    @Autowired
    private MetadataConsistencyChecker consistencyChecker;

    @BeforeAll
    static void startStandIns() throws Exception {
        // Static and run once before the tests, so the servers are up before the beans use them.
        Servers.start("metadata", "oracle", "kdc");
    }

    @BeforeEach
    void awaitFirstScheduledRun() throws InterruptedException {
        // Polls at most 300 times 100 ms (30 s) until a run has started and the state is back to
        // SCHEDULED; after that the loop ends without failing, and the test goes on regardless.
        for (int i = 0; i < 300 && (processStatus.getLastStartUtcStamp() == null
                || processStatus.getState() != ProcessState.SCHEDULED); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void registersPendingVariables() {
        // registered() already ran one processing pass, which moves the row from REGISTERED_ENTITY
        // to REGISTERED_VARIABLE.
        long id = registered("W1.A");

        // "value" is the single field of the record schema that registered() gives the entity.
        assertEquals("value", platform("W1.A").orElseThrow().getConfigs().first().getFieldName());
        assertEquals("REGISTERED_VARIABLE", column("select variable_status from meta_variables where variable_id = :id", id));
    }

    @Test
    void registersAParentMarkedUnregisteredAfterItsChildFailed() {
        // The parent is marked registered locally but does not exist in the platform, so the child
        // cannot find it there.
        long parent = hierarchy(null, "W2", "Y");
        long child = hierarchy(parent, "W2/C", "N");

        // The child's registration throws UnregisteredHierarchyParentException, which adds 1 to
        // the gauge and resets the parent's flag to N.
        serviceManager.process();

        assertEquals(1, meters.get("metadata.hierarchy.registration.error").gauge().value());
        assertEquals("N", column("select registered from meta_hierarchies where hierarchy_id = :id", parent));
        assertEquals("N", column("select registered from meta_hierarchies where hierarchy_id = :id", child));

        // The second pass registers the parent first and then the child under it.
        serviceManager.process();

        Hierarchy registered = hierarchyService.findOne(conditions.createHierarchyCondition("/W2/C")).orElseThrow();
        // hierarchy() prefixes "/", so the parent's platform path is /W2.
        assertEquals("/W2", registered.getParent().getNodePath());
        assertEquals("Y", column("select registered from meta_hierarchies where hierarchy_id = :id", parent));
        assertEquals("Y", column("select registered from meta_hierarchies where hierarchy_id = :id", child));
    }

    @Test
    void attachesHierarchyVariablesAndCountsEveryVariableOfAFailedHierarchy() {
        long variable = registered("W3.A");
        long good = hierarchy(null, "W3", "N");
        long bad = hierarchy(null, "W3BAD", "N");
        db.update("insert into meta_hierarchy_variables (hierarchy_id, variable_id) values (:h, :v)", Map.of("h", good, "v", variable));
        // Both variables are local only and never created in the platform, so attaching them to
        // the bad hierarchy fails with VariableNotFoundException.
        for (String name : new String[] {"W3.MISSING1", "W3.MISSING2"}) {
            db.update("insert into meta_hierarchy_variables (hierarchy_id, variable_id) values (:h, :v)",
                    Map.of("h", bad, "v", variable(name, "REGISTERED_VARIABLE", "N")));
        }

        serviceManager.process();

        long nxcalsId = hierarchyService.findOne(conditions.createHierarchyCondition("/W3")).orElseThrow().getId();
        assertEquals("W3.A", hierarchyService.getVariables(nxcalsId).iterator().next().getVariableName());
        assertEquals("Y", column("select registered from meta_hierarchy_variables where hierarchy_id = :id", good));
        // The gauge counts every variable of the failed hierarchy, so it reads 2, not one per
        // failed hierarchy.
        assertEquals(2, meters.get("metadata.hierarchy.variable.registration.error").gauge().value());
    }

    @Test
    void appliesARenameAndStoresTheErrorOfARenameOntoAnExistingName() {
        long renamed = registered("W4.OLD");
        registered("W4.TAKEN");
        registered("W4.OTHER");
        // Rows are inserted as LOCKED, the state in which the program applies a change.
        long done = change("W4.OLD", "W4.NEW");
        // The target name already belongs to a registered variable, so this change ends in ERROR.
        long failed = change("W4.OTHER", "W4.TAKEN");

        serviceManager.process();

        assertFalse(platform("W4.OLD").isPresent());
        assertTrue(platform("W4.NEW").isPresent());
        assertTrue(entityService.findOne(conditions.createEntityCondition("W4.NEW")).isPresent());
        assertEquals("W4.NEW", column("select variable_name from meta_variables where variable_id = :id", renamed));
        assertEquals("DONE", column("select status from variable_changes where change_id = :id", done));
        assertEquals("ERROR", column("select status from variable_changes where change_id = :id", failed));
        assertEquals("The variable 'W4.TAKEN' already exists",
                column("select error_msg from variable_changes where change_id = :id", failed));
    }

    @Test
    void countsALocallyRegisteredVariableMissingInThePlatform() {
        // Other tests leave rows in the shared database, so only the difference from this baseline
        // is checked.
        int before = consistencyChecker.check();
        // The row claims registration with logging required, yet no platform variable exists,
        // which makes it exactly one more inconsistency.
        variable("W5.MISSING", "REGISTERED_VARIABLE", "Y");

        assertEquals(before + 1, consistencyChecker.check());
        assertEquals(before + 1, meters.get("metadata.inconsistent").gauge().value());
    }

    @Test
    void failingStepOfAScheduledRunCountsAGeneralError() throws InterruptedException {
        // Renaming the table makes the variable-change step of the scheduled run fail; the finally
        // block restores it so the later tests still find the table.
        db.update("alter table variable_changes rename to variable_changes_off", Map.of());
        try {
            serviceManager.run();
            // The gauge is polled for up to 10 s (100 times 100 ms) because this test does not
            // wait for run() to finish.
            for (int i = 0; i < 100 && meters.get("metadata.process.general.error").gauge().value() == 0; i++) {
                Thread.sleep(100);
            }
        } finally {
            db.update("alter table variable_changes_off rename to variable_changes", Map.of());
        }
        assertEquals(1, meters.get("metadata.process.general.error").gauge().value());
    }

    /** A variable with its entity, registered by the program. */
    private long registered(String name) {
        // Creates the entity directly in the platform, keyed by variable_name, with a one-field
        // record schema; the timestamp is milliseconds times 1,000,000, giving nanoseconds.
        InternalServiceClientFactory.createEntityService().findOrCreateEntityFor(winccoa.getId(),
                new KeyValues(Map.of("variable_name", name)), new KeyValues(Map.of("application_arcgroup", "TEST")),
                "{\"type\":\"record\",\"name\":\"R\",\"fields\":[{\"name\":\"value\",\"type\":\"double\"}]}",
                System.currentTimeMillis() * 1_000_000);
        // REGISTERED_ENTITY leaves the processing pass only the variable to register.
        long id = variable(name, "REGISTERED_ENTITY", "Y");
        serviceManager.process();
        return id;
    }

    private long variable(String name, String status, String loggingRequired) {
        long id = IDS.incrementAndGet();
        // Each variable gets its own category row under the same id, which the insert below uses
        // as data_category_id and element_id too.
        db.update("insert into meta_variable_categories (data_category_id, data_transfer_group_id) values (:id, 1)", Map.of("id", id));
        db.update("insert into meta_variables (variable_id, variable_name, element_id, unit, description, rdb_source,"
                + " data_category_id, variable_status, logging_required) values (:id, :name, :id, 'unit', 'description',"
                + " 'DI_01', :id, :status, :logging)", Map.of("id", id, "name", name, "status", status, "logging", loggingRequired));
        return id;
    }

    private long hierarchy(Long parent, String path, String registered) {
        long id = IDS.incrementAndGet();
        // The name is the last path segment, so "W2/C" gives name "C" and path "/W2/C".
        // MapSqlParameterSource is used because the parent may be null, and Map.of rejects null
        // values.
        db.update("insert into meta_hierarchies (hierarchy_id, parent_hierarchy_id, hierarchy_name, hierarchy_path, registered)"
                + " values (:id, :parent, :name, :path, :registered)", new MapSqlParameterSource()
                .addValue("id", id).addValue("parent", parent).addValue("name", path.substring(path.lastIndexOf('/') + 1))
                .addValue("path", "/" + path).addValue("registered", registered));
        return id;
    }

    private long change(String oldName, String newName) {
        long id = IDS.incrementAndGet();
        db.update("insert into variable_changes (change_id, old_name, new_name, new_unit, new_description, status)"
                + " values (:id, :oldName, :newName, 'new unit', 'new description', 'LOCKED')",
                Map.of("id", id, "oldName", oldName, "newName", newName));
        return id;
    }

    private Optional<Variable> platform(String name) {
        return variableService.findOne(conditions.createVariableCondition(name));
    }

    private String column(String query, long id) {
        // Reads one String column of the row bound to :id.
        return db.queryForObject(query, Map.of("id", id), String.class);
    }
}
