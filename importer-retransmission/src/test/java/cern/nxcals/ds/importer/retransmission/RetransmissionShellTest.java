/*
 * Runs the retransmission shell's send-all and send-variables commands non-interactively against
 * stub metadata, Kafka and Oracle servers. Each test seeds variables and their values through
 * JDBC, evaluates one command line, then reads the whole record topic back and decodes the records
 * of its own variables with their entities' schemas. Names carry a random suffix and ids come from
 * a shared counter, so tests sharing one database and topic see only their own data.
 */
package cern.nxcals.ds.importer.retransmission;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.metadata.InternalServiceClientFactory;
import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.stubs.Servers;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.LongDeserializer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.shell.Shell;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = RetransmissionApplication.class,
        properties = "spring.shell.interactive.enabled=false")
class RetransmissionShellTest {
    /**
     * The first id is 1001; each id is also the variable's element id, category id and stored
     * value.
     */
    private static final AtomicLong IDS = new AtomicLong(1000);
    /** Whole minutes, as a user types them, on the edges of the producer's windows. */
    private static final Instant FROM = Instant.now().truncatedTo(ChronoUnit.HOURS).minus(2, ChronoUnit.HOURS);
    /**
     * FROM is two hours before the current hour, so the whole ten-minute range lies in the past.
     */
    private static final Instant TO = FROM.plus(10, ChronoUnit.MINUTES);

    @Autowired
    private Shell shell;
    @Autowired
    private JdbcTemplate jdbc;

    @BeforeAll
    static void startServers() throws Exception {
        Servers.start("metadata", "kafka", "oracle");
    }

    @Test
    void sendAllShouldResendEverySourceVariableInTheRangeButTheExcludedOnesLeavingTheTransferState() throws Exception {
        String run = UUID.randomUUID().toString();
        // A has values a minute after FROM, at TO and a minute after TO; only the first is
        // expected on the topic.
        long a = variable("A" + run, "DI_01", FROM.plusSeconds(60), TO, TO.plusSeconds(60));
        long b = variable("B" + run, "DI_01", FROM.plusSeconds(540));
        long c = variable("C" + run, "DI_01", FROM.plusSeconds(60));
        variable("D" + run, "DI_01", FROM.plusSeconds(60));

        // C is excluded by id with -ev and D by name with -evn.
        run("send-all -s DI_01 " + range(FROM, TO) + " -ev " + c + " -evn D" + run);

        // containsOnly needs C and D to have no records at all, since sent() lists only variables
        // whose entity exists.
        assertThat(sent("A" + run, "B" + run, "C" + run, "D" + run)).containsOnly(
                entry("A" + run, List.of(record(FROM.plusSeconds(60), "DI_01", a))),
                entry("B" + run, List.of(record(FROM.plusSeconds(540), "DI_01", b))));
        // A sum of three counts that must be zero: audit sessions, status rows with a checked
        // stamp or a lock, and variables not in status NEW, as the resend DAOs leave all of these
        // to the regular transfer.
        assertThat(jdbc.queryForObject("select (select count(*) from audit_sessions)"
                + " + (select count(*) from nxcals_transfer_var_statuses where last_checked_utc_stamp is not null"
                + " or locked_due is not null) + (select count(*) from meta_variables where variable_status <> ?)"
                + " from dual", Integer.class, "NEW")).isZero();
    }

    @Test
    void sendVariablesShouldResendTheListedVariablesUnderTheTargetSource() throws Exception {
        String run = UUID.randomUUID().toString();
        long e = variable("E" + run, "DI_01", FROM.plusSeconds(120));
        long f = variable("F" + run, "DI_01", FROM.plusSeconds(180));
        variable("G" + run, "DI_01", FROM.plusSeconds(120));

        // -ts DI_02 makes the records carry DI_02 as their group though the values are read from
        // DI_01; G, not in -ids, must not be sent.
        run("send-variables -s DI_01 -ts DI_02 -ids " + e + "," + f + " " + range(FROM, TO));

        assertThat(sent("E" + run, "F" + run, "G" + run)).containsOnly(
                entry("E" + run, List.of(record(FROM.plusSeconds(120), "DI_02", e))),
                entry("F" + run, List.of(record(FROM.plusSeconds(180), "DI_02", f))));
    }

    @Test
    void aRangeWithNoUpperBoundShouldRunUpToNow() throws Exception {
        String run = UUID.randomUUID().toString();
        // The value at 17 minutes lies about three minutes before the command runs, reachable only
        // because no -t is given.
        Instant from = Instant.now().truncatedTo(ChronoUnit.MINUTES).minus(20, ChronoUnit.MINUTES);
        long h = variable("H" + run, "DI_02", from.plusSeconds(60), from.plusSeconds(17 * 60));

        run("send-all -s DI_02 " + range(from, null));

        assertThat(sent("H" + run)).containsOnly(entry("H" + run,
                List.of(record(from.plusSeconds(60), "DI_02", h), record(from.plusSeconds(17 * 60), "DI_02", h))));
    }

    @Test
    void aFailedReadShouldReportWhereToResume(CapturedOutput output) {
        // No stamps are passed, so nothing is inserted into DI_99; only the variable's metadata
        // rows name that table.
        variable(UUID.randomUUID().toString(), "DI_99");

        run("send-all -s DI_99 " + range(FROM, TO));

        // The command still ends without an error result (see run); the failure shows only as this
        // message with the range's start.
        assertThat(output.getOut()).contains("Please resume the data re-transfer from " + FROM);
    }

    private void run(String command) {
        // A null result means the command neither threw nor returned a value, so failures that a
        // command prints rather than throws pass this check.
        assertThat(shell.evaluate(() -> command)).isNull();
    }

    private static String range(Instant from, Instant to) {
        // Instant.toString gives the date, T, HH:mm:ss and Z; characters 0-9 are the date and
        // 11-18 the time, with no fraction since every instant passed is truncated to whole
        // minutes or hours.
        String range = "-f " + from.toString().substring(0, 10) + " -fh " + from.toString().substring(11, 19);
        return to == null ? range
                : range + " -t " + to.toString().substring(0, 10) + " -th " + to.toString().substring(11, 19);
    }

    /**
     * A transferred variable of group 1 in the table, with its id as value at each stamp.
     */
    private long variable(String name, String table, Instant... stamps) {
        long id = IDS.incrementAndGet();
        // Group 1 reaches the variable through its category, whose id equals the variable id.
        jdbc.update("insert into meta_variable_categories (data_category_id, data_transfer_group_id) values (?, 1)", id);
        jdbc.update("insert into meta_variables (variable_id, variable_name, element_id, rdb_source, data_category_id) "
                + "values (?, ?, ?, ?, ?)", id, name, id, table, id);
        // A status row with no checked stamp and no lock, the state the first test checks is kept.
        jdbc.update("insert into nxcals_transfer_var_statuses (variable_id) values (?)", id);
        for (Instant stamp : stamps) {
            // The value is the id as a double, the form record() expects.
            jdbc.update("insert into " + table + " (element_id, ts, value_number) values (?, ?, ?)", id,
                    Timestamp.from(stamp), (double) id);
        }
        return id;
    }

    /**
     * The records on the topic of each of the variables that has an entity, in time order.
     */
    private static Map<String, List<String>> sent(String... names) throws IOException {
        // Variables that were never sent have no entity and are left out of the map.
        SystemSpec system = InternalServiceClientFactory.createSystemSpecService().findByName("WINCCOA").orElseThrow();
        Map<Long, Entity> byId = new HashMap<>();
        for (String name : names) {
            InternalServiceClientFactory.createEntityService().findOne(Entities.suchThat().systemId()
                    .eq(system.getId()).and().keyValues().eq(system, Map.of("variable_name", name)))
                    .ifPresent(entity -> byId.put(entity.getId(), entity));
        }
        Properties settings = new Properties();
        settings.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:" + Servers.settings().getProperty("kafka.port"));
        Map<String, List<String>> sent = new TreeMap<>();
        try (KafkaConsumer<Long, byte[]> consumer = new KafkaConsumer<>(settings, new LongDeserializer(),
                new ByteArrayDeserializer())) {
            List<TopicPartition> partitions = consumer.partitionsFor("nxcals-records").stream()
                    .map(p -> new TopicPartition(p.topic(), p.partition())).collect(Collectors.toList());
            consumer.assign(partitions);
            // Reads every partition from its first offset up to the end offsets taken next, so
            // records published later are not awaited.
            consumer.seekToBeginning(partitions);
            Map<TopicPartition, Long> end = consumer.endOffsets(partitions);
            while (partitions.stream().anyMatch(p -> consumer.position(p) < end.get(p))) {
                for (ConsumerRecord<Long, byte[]> record : consumer.poll(Duration.ofMillis(500))) {
                    // Records are keyed by entity id, so those of other tests' variables find no
                    // entity and are skipped.
                    Entity entity = byId.get(record.key());
                    if (entity != null) {
                        GenericRecord data = new GenericDatumReader<GenericRecord>(entity.getFirstEntityHistory()
                                .getEntitySchema().getSchema()).read(null, DecoderFactory.get().binaryDecoder(record.value(), null));
                        sent.computeIfAbsent(data.get("variable_name").toString(), k -> new ArrayList<>())
                                .add(data.get("timestamp") + " " + data.get("application_arcgroup") + " " + data.get("value"));
                    }
                }
            }
        }
        // Sorts each variable's records as text; their nanosecond stamps have equal digit counts,
        // so this is time order.
        sent.values().forEach(Collections::sort);
        return sent;
    }

    private static String record(Instant stamp, String group, long value) {
        // For id 1001 at FROM plus 60 s in DI_01 this gives that stamp's nanoseconds since the
        // epoch, then DI_01, then 1001.0, as sent() joins the decoded fields.
        return ChronoUnit.NANOS.between(Instant.EPOCH, stamp) + " " + group + " " + (double) value;
    }
}
