/*
 * Runs the TIM metadata program in a Spring Boot context against started metadata, Oracle and KDC
 * servers, and checks what its processing does to the local tables and to the platform. Each test
 * inserts rows into meta_variables or variable_changes through JDBC and creates entities through
 * the entity service. It then calls serviceManager.process() directly and reads back local
 * columns, platform variables, changelogs and gauges. The check period of 3600 seconds means the
 * schedule runs only once during the tests. The tests run in the order of their @Order values and
 * share one database and one platform, so each test uses its own name prefix and fresh ids.
 */
package cern.nxcals.ds.importer.metadata.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.KeyValues;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.domain.VariableChangelog;
import cern.nxcals.api.domain.VariableConfig;
import cern.nxcals.api.extraction.metadata.EntityService;
import cern.nxcals.api.extraction.metadata.InternalServiceClientFactory;
import cern.nxcals.api.extraction.metadata.VariableChangelogService;
import cern.nxcals.api.extraction.metadata.VariableService;
import cern.nxcals.api.extraction.metadata.queries.Variables;
import cern.nxcals.api.security.KerberosRelogin;
import cern.nxcals.ds.importer.common.model.ProcessState;
import cern.nxcals.ds.importer.metadata.TimToNxcalsProxy;
import cern.nxcals.ds.importer.metadata.query.ConditionBuilder;
import cern.nxcals.ds.importer.metadata.status.ProcessStatusListenerImpl;
import cern.nxcals.stubs.Servers;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.File;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.kerberos.KerberosTicket;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.keytab.Keytab;
import org.apache.kerby.kerberos.kerb.keytab.KeytabEntry;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.PrincipalName;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The TIM metadata program's jobs, run by its own ServiceManager against the stand-ins. The
 * schedule's first run is awaited, then each test runs the processing itself.
 */
@SpringBootTest(classes = TimToNxcalsProxy.class, properties = "tim.metadata.service.check.seconds=3600")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TimMetadataProgramTest {
    /**
     * Test 5 expects a ticket for this principal in the login subject, and the wrong keytab holds
     * a key for the same principal.
     */
    private static final String PRINCIPAL = "nxcals-importer@NXCALS.LOCAL";
    /**
     * Point ids and change ids are drawn from this one counter. incrementAndGet makes the first id
     * 101, and because the field is static, ids never repeat across the tests of a class run.
     */
    private static final AtomicLong IDS = new AtomicLong(100);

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
    private VariableChangelogService changelogService;
    @Autowired
    private ConditionBuilder conditions;
    /**
     * The entities created by entity() are registered under this system's id.
     */
    @Autowired
    @Qualifier("variableSystemSpec")
    private SystemSpec tim;
    @Autowired
    private MeterRegistry meters;
    @Autowired
    private KerberosRelogin kerberos;

    /**
     * The method is static, so it runs once, before any test instance has its fields injected.
     */
    @BeforeAll
    static void startStandIns() throws Exception {
        // All three servers must be up before the context's beans connect to them.
        Servers.start("metadata", "oracle", "kdc");
    }

    /**
     * The test only needs the schedule's first run to have finished. Later calls find it done and
     * return at once.
     */
    @BeforeEach
    void awaitFirstScheduledRun() throws InterruptedException {
        // The loop polls every 100 ms, at most 300 times, which is about 30 seconds. It waits
        // until a start stamp exists and the state is SCHEDULED. On timeout it falls through
        // without failing.
        for (int i = 0; i < 300 && (processStatus.getLastStartUtcStamp() == null
                || processStatus.getState() != ProcessState.SCHEDULED); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    @Order(1)
    void registersVariablesWhoseEntityExistsAndCountsTheOthers() {
        // Only T1.A gets an entity, so only T1.A can become a platform variable.
        Entity entity = entity("T1.A");
        long withEntity = variable("T1.A", "REGISTERED_ENTITY");
        long withoutEntity = variable("T1.B", "REGISTERED_ENTITY");

        serviceManager.process();

        // The registered variable's first config points at the entity created above and uses the
        // schema's double field "value".
        VariableConfig config = platform("T1.A").orElseThrow().getConfigs().first();
        assertEquals(entity.getId(), config.getEntityId());
        assertEquals("value", config.getFieldName());
        assertEquals("REGISTERED_VARIABLE", column("variable_status", withEntity));
        // T1.B has no entity, so it keeps its status and is counted by the registration error
        // gauge.
        assertEquals("REGISTERED_ENTITY", column("variable_status", withoutEntity));
        assertEquals(1, meters.get("metadata.variable.registration.error").gauge().value());
        // T1.B is left with logging_required 'N' for the later tests, which share these tables.
        db.update("update meta_variables set logging_required = :no where pointid = :id", Map.of("no", "N", "id", withoutEntity));
    }

    @Test
    @Order(2)
    void lockedChangeRenamesTheVariableAndItsEntityAndStampsTheName() {
        Entity entity = entity("T2.OLD");
        long pointId = variable("T2.OLD", "REGISTERED_ENTITY");
        // The first run registers T2.OLD, so the change inserted next applies to a registered
        // variable.
        serviceManager.process();
        long changeId = change(pointId, "T2.OLD", "T2.NEW");

        // The second run applies the LOCKED change.
        serviceManager.process();

        Variable renamed = platform("T2.NEW").orElseThrow();
        assertFalse(platform("T2.OLD").isPresent());
        // The entity is renamed in place: looked up by the new name, it keeps its original id.
        assertEquals(entity.getId(), entityService.findOne(conditions.createEntityCondition("T2.NEW")).orElseThrow().getId());
        assertEquals("T2.NEW", column("timtag", pointId));
        // Both unit and name come from the change row written by change().
        assertEquals("new unit", column("units", pointId));
        assertEquals("DONE", changeColumn("status", changeId));
        VariableChangelog rename = changelogService.findOne(
                conditions.createVariableChangeCondition(renamed.getId(), "T2.OLD", "T2.NEW")).orElseThrow();
        // The name stamp's valid_from must match the rename changelog's creation time to within
        // 1000 ns. For example, 12.000123456 s against a stamp of 12.000123 s differs by 456 ns
        // and passes.
        Timestamp stamp = db.queryForObject("select valid_from from meta_variables_name_stamps where pointid = :id"
                + " and timtag = :name", Map.of("id", pointId, "name", "T2.NEW"), Timestamp.class);
        // the database keeps microseconds
        assertTrue(Duration.between(rename.getCreateTimeUtc(), stamp.toInstant()).abs().toNanos() < 1000, stamp::toString);
    }

    /**
     * Renaming onto a name held by a variable marked obsolete locally fails on the first run, but
     * that run deletes the holder's local row and renames its platform variable aside. The second
     * run then succeeds.
     */
    @Test
    @Order(3)
    void renameOntoAnObsoleteHolderRenamesItAwayThenSucceeds() {
        entity("T3.HOLDER");
        long holder = variable("T3.HOLDER", "REGISTERED_ENTITY");
        entity("T3.P");
        long pointId = variable("T3.P", "REGISTERED_ENTITY");
        serviceManager.process();
        long holderId = platform("T3.HOLDER").orElseThrow().getId();
        long renamedId = platform("T3.P").orElseThrow().getId();
        // Only the holder is marked obsolete, with the current time.
        db.update("update meta_variables set obsolete_since_utc = :now where pointid = :id",
                Map.of("now", new Timestamp(System.currentTimeMillis()), "id", holder));
        long changeId = change(pointId, "T3.P", "T3.HOLDER");

        serviceManager.process();

        // The first attempt fails because the target name is still taken in the platform.
        assertEquals("ERROR", changeColumn("status", changeId));
        assertTrue(changeColumn("error_msg", changeId).contains("already exists"));
        assertEquals(0, db.queryForObject("select count(*) from meta_variables where pointid = :id", Map.of("id", holder), Integer.class));
        String holderName = variableService.findOne(Variables.suchThat().id().eq(holderId)).orElseThrow().getVariableName();
        // The holder keeps its platform id but now has a name starting with T3.HOLDER_OBSOLETE_.
        assertTrue(holderName.startsWith("T3.HOLDER_OBSOLETE_"), holderName);

        // The change, left in ERROR, is processed again in this run.
        serviceManager.process();

        assertEquals("DONE", changeColumn("status", changeId));
        // The platform variable is renamed rather than recreated, so it keeps the id T3.P had.
        assertEquals(renamedId, platform("T3.HOLDER").orElseThrow().getId());
        assertEquals("T3.HOLDER", column("timtag", pointId));
    }

    @Test
    @Order(4)
    void verificationRegistersAgainAVariableMissingInThePlatform() {
        entity("T4.V");
        // The local row claims REGISTERED_VARIABLE, but no platform variable was ever registered
        // for T4.V.
        long pointId = variable("T4.V", "REGISTERED_VARIABLE");
        // The flag is set through reflection, and the finally block resets it so later tests and
        // scheduled runs do not verify.
        ReflectionTestUtils.setField(serviceManager, "verifyRegisteredVariables", true);
        try {
            serviceManager.process();
        } finally {
            ReflectionTestUtils.setField(serviceManager, "verifyRegisteredVariables", false);
        }

        // One variable fails verification.
        assertEquals(1, meters.get("metadata.variable.misconfigured.error").gauge().value());
        assertTrue(platform("T4.V").isPresent());
        // The status ends as REGISTERED_VARIABLE again, so the variable was both demoted and
        // registered again within one process() call.
        assertEquals("REGISTERED_VARIABLE", column("variable_status", pointId));
    }

    @Test
    @Order(5)
    void logsInWithTheKdcKeytabAndAWrongKeytabStopsTheStart(@TempDir Path dir) throws Exception {
        // The running context has already logged in with the KDC keytab.
        assertTrue(kerberos.getSubject().getPrivateCredentials(KerberosTicket.class).stream()
                .anyMatch(ticket -> ticket.getClient().getName().equals(PRINCIPAL)));

        File wrong = dir.resolve("wrong.keytab").toFile();
        Keytab keytab = new Keytab();
        // The single entry is for the same principal with key version 1, but its AES128 key comes
        // from a different password than the KDC's.
        keytab.addEntry(new KeytabEntry(new PrincipalName(PRINCIPAL), KerberosTime.now(), 1,
                EncryptionHandler.string2Key(PRINCIPAL, "wrong", EncryptionType.AES128_CTS_HMAC_SHA1_96)));
        keytab.store(wrong);
        // A second context started with this keytab must fail while starting. close() runs only if
        // the start succeeds.
        Exception e = assertThrows(Exception.class, () -> new SpringApplicationBuilder(TimToNxcalsProxy.class)
                .run("--kerberos.keytab=" + wrong, "--tim.metadata.service.check.seconds=3600").close());
        // The expected text may sit in the root cause or in the top exception, so both messages
        // are searched.
        String message = ExceptionUtils.getRootCause(e).getMessage() + " / " + e.getMessage();
        assertTrue(message.contains("Kerberos login of " + PRINCIPAL + " with keytab " + wrong + " failed"), message);
    }

    private Entity entity(String name) {
        // find-or-create is keyed by variable_name, partitioned by class_name TEST, and uses a
        // one-field double record schema. The timestamp is in nanoseconds, for example 1000 ms
        // becomes 1,000,000,000.
        return InternalServiceClientFactory.createEntityService().findOrCreateEntityFor(tim.getId(),
                new KeyValues(Map.of("variable_name", name)), new KeyValues(Map.of("class_name", "TEST")),
                "{\"type\":\"record\",\"name\":\"TimRecord\",\"fields\":[{\"name\":\"value\",\"type\":\"double\"}]}",
                System.currentTimeMillis() * 1_000_000);
    }

    private long variable(String name, String status) {
        // Fresh ids keep inserts from colliding with earlier tests' rows.
        long id = IDS.incrementAndGet();
        // Unit, description and datatype are fixed values. Only the name and status vary per test.
        db.update("insert into meta_variables (pointid, timtag, units, ptdesc, datatype, variable_status)"
                + " values (:id, :name, :unit, :description, :datatype, :status)", Map.of("id", id, "name", name, "unit", "unit",
                "description", "description", "datatype", "Number", "status", status));
        return id;
    }

    private long change(long pointId, String oldName, String newName) {
        // The change id comes from the same counter as point ids.
        long id = IDS.incrementAndGet();
        // Each change is inserted as LOCKED with unit "new unit", which test 2 reads back from
        // meta_variables.units.
        db.update("insert into variable_changes (change_id, pointid, old_name, new_name, new_unit, new_description,"
                + " new_datatype, status) values (:id, :pointId, :oldName, :newName, :unit, :description, :datatype, :status)",
                Map.of("id", id, "pointId", pointId, "oldName", oldName, "newName", newName, "unit", "new unit",
                        "description", "new description", "datatype", "Number", "status", "LOCKED"));
        return id;
    }

    private Optional<Variable> platform(String name) {
        // Looks up the platform variable by name. The result is empty when no variable has that
        // name.
        return variableService.findOne(conditions.createVariableCondition(name));
    }

    private String column(String column, long pointId) {
        // The column name is part of the SQL text, and only the point id is bound. queryForObject
        // needs exactly one row and throws otherwise.
        return db.queryForObject("select " + column + " from meta_variables where pointid = :id", Map.of("id", pointId), String.class);
    }

    private String changeColumn(String column, long changeId) {
        // This works like column() but reads variable_changes by change id.
        return db.queryForObject("select " + column + " from variable_changes where change_id = :id", Map.of("id", changeId), String.class);
    }
}
