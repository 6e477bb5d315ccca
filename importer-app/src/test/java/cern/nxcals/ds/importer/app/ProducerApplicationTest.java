/*
 * Boots the whole producer program with six groups on yearly crons, then drives single cycles by
 * hand. A test seeds variables, status stamps and data rows with variable(), runs one cycle with
 * transfer(), reads the published records back from Kafka with records(), and checks stamps,
 * statuses, audit rows and gauges in the database and meter registry. Group and variable ids
 * differ between tests, so they share one database and one topic without reading each other's
 * data. The batch window of 2000000000 seconds lets a single read cover all seeded rows.
 */
package cern.nxcals.ds.importer.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.metadata.InternalServiceClientFactory;
import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.ds.importer.producer.IDataProducer;
import cern.nxcals.ds.importer.producer.MetaDataQueryToTimeAligner;
import cern.nxcals.ds.importer.producer.ParallelDataProducer;
import cern.nxcals.ds.importer.producer.SequentialDataProducer;
import cern.nxcals.stubs.Servers;

import io.micrometer.core.instrument.MeterRegistry;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.LongDeserializer;
import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The producer program's wiring against the stand-ins; each test transfers its own group, whose
 * tables are read in one window.
 */
@SpringBootTest(properties = { "producer.batch.window.seconds=2000000000",
        "producer.transfer.group[0].group-id=101", "producer.transfer.group[0].scheduled-at-cron=@yearly",
        "producer.transfer.group[1].group-id=102", "producer.transfer.group[1].scheduled-at-cron=@yearly",
        "producer.transfer.group[2].group-id=103", "producer.transfer.group[2].scheduled-at-cron=@yearly",
        "producer.transfer.group[3].group-id=104", "producer.transfer.group[3].scheduled-at-cron=@yearly",
        "producer.transfer.group[4].group-id=105", "producer.transfer.group[4].scheduled-at-cron=@yearly",
        "producer.transfer.group[5].group-id=106", "producer.transfer.group[5].scheduled-at-cron=@yearly" })
class ProducerApplicationTest {
    // Truncated to whole seconds, so seeded timestamps compare exactly with nanos() values, which
    // drop sub-second digits.
    private static final Instant NOW = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    // One hour before the epoch; it serves as a seeded stamp lying before any data a test inserts.
    private static final Instant BEFORE_1970 = Instant.parse("1969-12-31T23:00:00Z");

    static {
        try {
            // Run in a static block, so the metadata, Kafka and Oracle servers are up before
            // Spring builds the context for this class; a failure aborts class loading.
            Servers.start("metadata", "kafka", "oracle");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    private ParallelDataProducer parallel;
    @Autowired
    private SequentialDataProducer sequential;
    @Autowired
    private JdbcTemplate db;
    @Autowired
    private DataSource dataSource;
    @Autowired
    private MeterRegistry registry;
    @Value("${kafka.producer.bootstrap.servers}")
    private String kafkaServers;
    @Value("${kafka.producer.topic}")
    private String topic;

    @Test
    void parallelProducerTransfersAGroupOfTwoTablesAndRecordsIt() throws Exception {
        // P1.A has values 1200 s and 600 s before NOW, both newer than its last checked stamp of
        // 1800 s before NOW.
        variable(101, 1011, "P1.A", "DI_01", NOW.minusSeconds(1800), null, 1.5, 1200, 2.5, 600);
        variable(101, 1012, "P1.B", "DI_02", NOW.minusSeconds(1800), null, 7.0, 900);

        transfer(parallel, 101);

        // The counts tell records() how many records to wait for per name: two rows for P1.A and
        // one for P1.B.
        Map<String, List<GenericRecord>> records = records(Map.of("P1.A", 2, "P1.B", 1));
        // Timestamps arrive as epoch nanoseconds, so the expected values go through nanos().
        assertThat(records.get("P1.A")).extracting(r -> r.get("value"), r -> r.get("application_arcgroup").toString(),
                r -> r.get("timestamp")).containsExactlyInAnyOrder(
                tuple(1.5, "DI_01", nanos(NOW.minusSeconds(1200))),
                tuple(2.5, "DI_01", nanos(NOW.minusSeconds(600))));
        assertThat(records.get("P1.B").get(0).get("value")).isEqualTo(7.0);
        // P1.A's newest value is 600 s old, so last logged becomes exactly that instant and last
        // checked becomes that instant aligned up to the minute.
        assertStamps(1011, NOW.minusSeconds(600), checked(600));
        assertThat(db.queryForList("select variable_status from meta_variables where variable_id in (1011, 1012)",
                String.class)).containsOnly("REGISTERED_ENTITY");
        assertThat(db.queryForObject("select count(*) from audit_sessions s join audit_operations o on "
                + "o.audit_session_id = s.audit_session_id where s.audit_session_type like 'NXCALS_DATA_TRANSFER_101:%'",
                Integer.class)).isEqualTo(4);
        // One audit row per variable, ordered by id: 1011 logged its two values and 1012 its one.
        assertThat(db.queryForList("select no_recs_logged from audit_nxcals_var_transfers where variable_id in "
                + "(1011, 1012) order by variable_id", Long.class)).containsExactly(2L, 1L);
        assertThat(db.queryForObject("select last_run_duration from nxcals_transfer_job_statuses where group_id = 101",
                Object.class)).isNotNull();
    }

    @Test
    void nonFiniteValueIsTransferredAsNull() throws Exception {
        // NaN has no finite value, and the record must carry it as a null value.
        variable(106, 1061, "N6.A", "DI_01", NOW.minusSeconds(1800), null, Double.NaN, 600);

        transfer(parallel, 106);

        assertThat(records(Map.of("N6.A", 1)).get("N6.A").get(0).get("value")).isNull();
    }

    @Test
    void startLeavesNoConnectionTaken() throws Exception {
        // The pool is unwrapped from the injected DataSource so its count of active connections
        // can be read.
        JdbcConnectionPool pool = dataSource.unwrap(JdbcConnectionPool.class);
        // Polls at most 50 times at 100 ms, about 5 s, and stops early once no connection is
        // active.
        for (int i = 0; i < 50 && pool.getActiveConnections() > 0; i++) {
            Thread.sleep(100);
        }
        assertThat(pool.getActiveConnections()).isZero();
    }

    @Test
    void sequentialProducerTransfersThroughTheStoredProcedure() throws Exception {
        variable(102, 1021, "S2.A", "DI_01", NOW.minusSeconds(1800), null, 3.5, 1200, 4.5, 600);
        variable(102, 1022, "S2.B", "DI_02", NOW.minusSeconds(1800), null, 8.0, 900);

        transfer(sequential, 102);

        Map<String, List<GenericRecord>> records = records(Map.of("S2.A", 2, "S2.B", 1));
        assertThat(records.get("S2.A")).extracting(r -> r.get("value")).containsExactlyInAnyOrder(3.5, 4.5);
        // S2.B's only value is 900 s old, so its stamps become that instant and its minute-aligned
        // ceiling.
        assertStamps(1022, NOW.minusSeconds(900), checked(900));
        assertThat(db.queryForList("select variable_status from meta_variables where variable_id in (1021, 1022)",
                String.class)).containsOnly("REGISTERED_ENTITY");
    }

    @Test
    void pendingRenameLocksItsChangeAndVariable() throws Exception {
        variable(103, 1031, "R3.A", "DI_01", NOW.minusSeconds(1800), null, 1.0, 600);
        // A pending rename of R3.A to R3.B in the same group; after the cycle the change must be
        // LOCKED at the checked stamp and the variable marked locked.
        db.update("insert into variable_changes (change_id, group_id, old_name, new_name) values (1031, 103, 'R3.A', "
                + "'R3.B')");

        transfer(parallel, 103);

        assertThat(db.queryForMap("select status, status_at_utc from variable_changes where change_id = 1031"))
                .containsEntry("STATUS", "LOCKED").containsEntry("STATUS_AT_UTC",
                        Timestamp.from(checked(600)));
        assertThat(db.queryForObject("select locked from meta_variables where variable_id = 1031", String.class))
                .isEqualTo("Y");
    }

    @Test
    void variableWithRejectedRecordsLocksItsTableAndTheOthersGoOn() throws Exception {
        // Seconds-before-now of NOW's epoch seconds plus 30 stamps the value at
        // 1969-12-31T23:59:30Z, 30 s before the epoch; the row is still after X4.A's checked stamp
        // of 23:00.
        variable(104, 1041, "X4.A", "DI_01", BEFORE_1970, BEFORE_1970, 1.0, NOW.getEpochSecond() + 30);
        // X4.B reads from the same table DI_01, so one rejected variable must not hold back the
        // others of that table.
        variable(104, 1042, "X4.B", "DI_01", BEFORE_1970, null, 2.0, 600);

        transfer(parallel, 104);

        // The lock reason must name the variable and mention the timestamp.
        assertThat(db.queryForObject("select locked_due from nxcals_transfer_var_statuses where variable_id = 1041",
                String.class)).contains("X4.A").contains("timestamp");
        // X4.A's stamps stay as seeded, while X4.B advances as usual.
        assertStamps(1041, BEFORE_1970, BEFORE_1970);
        assertStamps(1042, NOW.minusSeconds(600), checked(600));
        assertThat(records(Map.of("X4.B", 1)).get("X4.B").get(0).get("value")).isEqualTo(2.0);
        // The publish error gauge of group 104 reads 1 after this cycle.
        assertThat(registry.get("producer.publish.error").tag("group-id", "104").gauge().value()).isEqualTo(1);
    }

    @Test
    void failedBatchReadCountsAReadErrorAndLeavesTheStamps() throws Exception {
        // No data pairs are given, and the table name is one this test never creates, so the batch
        // read fails.
        variable(105, 1051, "E5.A", "NO_SUCH_TABLE", NOW.minusSeconds(1800), null);

        transfer(parallel, 105);

        assertThat(registry.get("producer.read.error").tag("group-id", "105").gauge().value()).isEqualTo(1);
        // Last logged stays at the EPOCH that variable() writes for a null logged stamp, and last
        // checked stays at its seeded value.
        assertStamps(1051, Instant.EPOCH, NOW.minusSeconds(1800));
    }

    /**
     * A variable of the group in the table, with data given as pairs of value and seconds before now.
     */
    private void variable(int group, int id, String name, String table, Instant checked, Instant logged,
            Object... data) {
        // merge keeps a single category row per group when several variables of one group are
        // seeded; the group number fills both columns.
        db.update("merge into meta_variable_categories key (data_category_id) values (?, ?)", group, group);
        db.update("insert into meta_variables (variable_id, variable_name, element_id, rdb_source, data_category_id) "
                + "values (?, ?, ?, ?, ?)", id, name, id, table, group);
        // A null logged stamp is stored as Instant.EPOCH.
        db.update("insert into nxcals_transfer_var_statuses (variable_id, last_checked_utc_stamp, "
                + "last_logged_utc_stamp) values (?, ?, ?)", id, Timestamp.from(checked),
                Timestamp.from(logged == null ? Instant.EPOCH : logged));
        // data holds pairs: a value at each even index and its age in seconds at the next odd one;
        // the pair (1.5, 1200) inserts 1.5 stamped 20 minutes before NOW. The row goes in as
        // variable id, timestamp, value in table column order.
        for (int i = 0; i < data.length; i += 2) {
            db.update("insert into " + table + " values (?, ?, ?)", id,
                    Timestamp.from(NOW.minusSeconds(((Number) data[i + 1]).longValue())), data[i]);
        }
    }

    /**
     * Runs one cycle of the group and waits until it is finished.
     */
    private void transfer(IDataProducer producer, int group) throws InterruptedException {
        // Runs on the test thread; afterwards the job status row is polled every 200 ms until it
        // reads SCHEDULED, giving up after 60 s without failing.
        producer.collectAndProcess(group);
        long end = System.currentTimeMillis() + 60_000;
        while (!"SCHEDULED".equals(db.queryForObject("select state from nxcals_transfer_job_statuses where group_id = ?",
                String.class, group)) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
    }

    private void assertStamps(int variableId, Instant lastLogged, Instant lastChecked) {
        assertThat(db.queryForMap("select last_logged_utc_stamp, last_checked_utc_stamp from "
                + "nxcals_transfer_var_statuses where variable_id = ?", variableId))
                .containsEntry("LAST_LOGGED_UTC_STAMP", Timestamp.from(lastLogged))
                .containsEntry("LAST_CHECKED_UTC_STAMP", Timestamp.from(lastChecked));
    }

    /**
     * The last checked stamp after a value logged the seconds before now: aligned up to the minute.
     */
    private static Instant checked(long secondsBeforeNow) {
        // The true argument asks alignTime to round up rather than down.
        return MetaDataQueryToTimeAligner.alignTime(NOW.minusSeconds(secondsBeforeNow), true);
    }

    private static long nanos(Instant stamp) {
        // Whole seconds times one billion; this is exact only because NOW has no sub-second part.
        return stamp.getEpochSecond() * 1_000_000_000L;
    }

    /**
     * The records on the topic of the variables, as many as expected of each.
     */
    private Map<String, List<GenericRecord>> records(Map<String, Integer> expected) throws Exception {
        // Each expected name is resolved to its entity under the WINCCOA system by its
        // variable_name key, so records can be matched by entity id.
        SystemSpec system = InternalServiceClientFactory.createSystemSpecService().findByName("WINCCOA").orElseThrow();
        Map<Long, Entity> entities = new HashMap<>();
        for (String name : expected.keySet()) {
            Entity entity = InternalServiceClientFactory.createEntityService().findOne(Entities.suchThat().systemId()
                    .eq(system.getId()).and().keyValues().eq(system, Map.of("variable_name", name))).orElseThrow();
            entities.put(entity.getId(), entity);
        }
        Properties settings = new Properties();
        settings.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaServers);
        // A random consumer group with earliest reset reads the topic from its start, so records
        // of other tests also arrive and are dropped by key.
        settings.put(ConsumerConfig.GROUP_ID_CONFIG, UUID.randomUUID().toString());
        settings.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        Map<String, List<GenericRecord>> records = new HashMap<>();
        int total = expected.values().stream().mapToInt(Integer::intValue).sum();
        try (KafkaConsumer<Long, byte[]> consumer = new KafkaConsumer<>(settings, new LongDeserializer(),
                new ByteArrayDeserializer())) {
            consumer.subscribe(List.of(topic));
            long end = System.currentTimeMillis() + 30_000;
            // Polls in 500 ms steps until the expected total arrives or 30 s pass; on timeout the
            // map comes back with fewer records.
            while (records.values().stream().mapToInt(List::size).sum() < total && System.currentTimeMillis() < end) {
                for (ConsumerRecord<Long, byte[]> record : consumer.poll(Duration.ofMillis(500))) {
                    // Record keys are entity ids; keys of entities not looked up here are skipped.
                    Entity entity = entities.get(record.key());
                    if (entity != null) {
                        // The value is Avro binary, decoded with the schema of the entity's first
                        // history entry.
                        GenericRecord value = new GenericDatumReader<GenericRecord>(entity.getFirstEntityHistory()
                                .getEntitySchema().getSchema())
                                .read(null, DecoderFactory.get().binaryDecoder(record.value(), null));
                        // Records are grouped under their variable_name field.
                        records.computeIfAbsent(value.get("variable_name").toString(), k -> new ArrayList<>())
                                .add(value);
                    }
                }
            }
        }
        return records;
    }
}
