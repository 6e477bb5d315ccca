/*
 * Integration tests that publish records through the ingestion API against running metadata and
 * Kafka servers, then check what reaches the topic. The first test publishes two values through a
 * plain publisher, looks up the entities it created in the metadata service, and decodes the Kafka
 * records with each entity's Avro schema to compare values and system, entity, partition and
 * schema ids. The second builds a buffered publisher by hand with a counting entity service and a
 * settable clock. It shows that futures stay open until the clock passes the buffer time and that
 * three records of one device resolve their entity in one call. The third checks that both kinds
 * of publisher fail the future with IllegalRecordRuntimeException carrying the reason.
 */
package cern.nxcals.api.ingestion;

import cern.cmw.datax.DataBuilder;
import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.KeyValues;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.metadata.InternalServiceClientFactory;
import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.common.Schemas;
import cern.nxcals.common.SystemFields;
import cern.nxcals.common.utils.ConfigHolder;
import cern.nxcals.internal.extraction.metadata.InternalEntityService;
import cern.nxcals.stubs.Servers;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.LongDeserializer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static java.util.Collections.singletonList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

class PublisherTest {
    private static final String SYSTEM = "CERN";
    /**
     * Runs each task on the calling thread, so publishAsync does its work before returning its
     * future.
     */
    private static final Executor DIRECT = Runnable::run;
    /**
     * Milliseconds times one million gives nanoseconds since the epoch, e.g. 1,000 ms becomes
     * 1,000,000,000; the tests add small offsets to this for distinct timestamps.
     */
    private static final long NOW = System.currentTimeMillis() * 1_000_000L;
    private static SystemSpec system;
    private static PublisherFactory factory;

    @BeforeAll
    static void startServers() throws Exception {
        // Started before anything else, because the system lookup and PublisherFactory.newInstance
        // build their metadata clients and Kafka sink from the settings.
        Servers.start("metadata", "kafka");
        system = InternalServiceClientFactory.createSystemSpecService().findByName(SYSTEM).orElseThrow();
        factory = PublisherFactory.newInstance();
    }

    @Test
    void shouldCreateEntitiesAndSendRecordsThatDecodeToTheirValues() throws Exception {
        // A fresh suffix makes the devices new on each run, so the entities are created here, and
        // their ids pick out this run's records on the shared topic.
        String run = UUID.randomUUID().toString();
        // Closing the publisher at the end of the block comes before the entities are looked up
        // and the topic is read; each get waits up to 30 seconds for the sink to take the record.
        try (Publisher<ImmutableData> publisher = factory.createPublisher(SYSTEM, Function.identity())) {
            publisher.publishAsync(record("A" + run, NOW, 1.5).build(), DIRECT).get(30, SECONDS);
            publisher.publishAsync(record("B" + run, NOW, 2.5).build(), DIRECT).get(30, SECONDS);
        }
        Entity a = entity("A" + run);
        Entity b = entity("B" + run);
        Map<Long, GenericRecord> sent = consume(a, b);
        assertThat(sent.get(a.getId()).get("value")).isEqualTo(1.5);
        assertThat(sent.get(b.getId()).get("value")).isEqualTo(2.5);
        for (Entity entity : List.of(a, b)) {
            GenericRecord record = sent.get(entity.getId());
            assertThat(record.get(Schemas.SYSTEM_ID.getFieldName())).isEqualTo(system.getId());
            assertThat(record.get(Schemas.ENTITY_ID.getFieldName())).isEqualTo(entity.getId());
            // The partition is read from the entity here, while RecordData takes it from the first
            // history entry, so this also checks that the two agree.
            assertThat(record.get(Schemas.PARTITION_ID.getFieldName())).isEqualTo(entity.getPartition().getId());
            assertThat(record.get(Schemas.SCHEMA_ID.getFieldName()))
                    .isEqualTo(entity.getFirstEntityHistory().getEntitySchema().getId());
        }
    }

    @Test
    void bufferedPublisherShouldSendWhenItsBufferTimeIsOverResolvingEachEntityOnce() throws Exception {
        // A Mockito mock that delegates every call to the real service, so entities are really
        // found or created while verify can count the calls.
        InternalEntityService entityService = mock(InternalEntityService.class,
                delegatesTo(InternalServiceClientFactory.createEntityService()));
        // Built directly rather than through the factory, so the counting service and the settable
        // clock can be injected; it gets its own Kafka sink from the settings.
        PublisherHelper<ImmutableData> helper = PublisherHelper.<ImmutableData>builder().systemId(system.getId())
                .converter(Function.identity()).entityService(entityService).encoder(new DataEncoderImpl(system))
                .dataSink(KafkaDataSink.fromSettings()).build();
        MutableClock clock = new MutableClock();
        String device = "C" + UUID.randomUUID();
        // The buffer time is 500 ms of the injected clock, and the three records use one device
        // with timestamps NOW+1 to NOW+3 and values 1 to 3.
        try (Publisher<ImmutableData> publisher = new BufferedPublisher<>(helper, Duration.ofMillis(500), clock)) {
            List<CompletableFuture<Result>> results = LongStream.rangeClosed(1, 3)
                    .mapToObj(i -> publisher.publishAsync(record(device, NOW + i, i).build(), DIRECT))
                    .collect(Collectors.toList());
            // 200 ms of real time passes while the injected clock stays still, so a publisher that
            // went by wall time or sent at once would already have completed a future.
            Thread.sleep(200);
            assertThat(results).noneMatch(CompletableFuture::isDone);

            // Moving the clock by exactly the buffer time makes all three held records due, so
            // every future must complete.
            clock.millis.addAndGet(500);
            CompletableFuture.allOf(results.toArray(new CompletableFuture[0])).get(30, SECONDS);
        }
        // Three records of one device lead to a single findOrCreateEntityFor call, so the buffered
        // publisher resolves the entity once per device, not once per record.
        verify(entityService, times(1)).findOrCreateEntityFor(anyLong(), any(KeyValues.class), any(KeyValues.class),
                anyString(), anyLong());
    }

    @Test
    void shouldRejectRecordsWithTheReason() {
        DataBuilder large = ImmutableData.builder();
        // Adds entries field0 to field1000, which is 1001 fields on top of none, so the expected
        // reason names 1001.
        IntStream.range(0, 1001).forEach(i -> large.add("field" + i, i));
        try (Publisher<ImmutableData> publisher = factory.createPublisher(SYSTEM, Function.identity());
                Publisher<ImmutableData> buffered = factory.createBufferedPublisher(SYSTEM, Function.identity(),
                        Duration.ofMillis(10))) {
            assertRejected(publisher.publishAsync(large.build(), DIRECT), "Record has 1001 fields");
            // The buffered publisher must reject the same record with the same reason through its
            // future, and not only after its 10 ms buffer.
            assertRejected(buffered.publishAsync(large.build(), DIRECT), "Record has 1001 fields");
            // The record helper leaves out the timestamp entry when given null, so this case is a
            // missing field and the next one a negative value.
            assertRejected(publisher.publishAsync(record("D", null, 1).build(), DIRECT), "timestamp=null");
            assertRejected(buffered.publishAsync(record("D", -1L, 1).build(), DIRECT), "timestamp=-1");
            // A record that carries an entity id but no partition id; the reason asks for both.
            assertRejected(publisher.publishAsync(record("D", NOW, 1).add(SystemFields.NXC_ENTITY_ID.getValue(), 1L)
                    .build(), DIRECT), "Must have both entityId and partitionId");
        }
    }

    private static DataBuilder record(String device, Long timestamp, double value) {
        DataBuilder builder = ImmutableData.builder().add("device", device).add("class_name", "PowerConverter")
                .add("value", value);
        // Every record gets device, class_name and value; only the timestamp is optional, which
        // lets the rejection test build records without one.
        return timestamp == null ? builder : builder.add("timestamp", timestamp);
    }

    private static Entity entity(String device) {
        // Finds the entity whose key values hold only this device in the test system; orElseThrow
        // fails the test when no entity was created.
        return InternalServiceClientFactory.createEntityService()
                .findOne(Entities.suchThat().systemId().eq(system.getId()).and().keyValues()
                        .eq(system, Map.of("device", device))).orElseThrow();
    }

    private static Map<Long, GenericRecord> consume(Entity... entities) throws Exception {
        Properties settings = new Properties();
        // Uses the same setting key and default as KafkaDataSink, so the consumer reads the
        // cluster the publishers wrote to.
        settings.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, ConfigHolder.getString(KafkaDataSink.SERVERS_KEY, KafkaDataSink.DEFAULT_SERVERS));
        // A new consumer group for each call, together with earliest, reads the topic from its
        // start, including records sent before the subscription.
        settings.put(ConsumerConfig.GROUP_ID_CONFIG, UUID.randomUUID().toString());
        settings.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        Map<Long, Entity> byId = new HashMap<>();
        List.of(entities).forEach(entity -> byId.put(entity.getId(), entity));
        Map<Long, GenericRecord> sent = new HashMap<>();
        try (KafkaConsumer<Long, byte[]> consumer = new KafkaConsumer<>(settings, new LongDeserializer(),
                new ByteArrayDeserializer())) {
            consumer.subscribe(singletonList(KafkaDataSink.DEFAULT_TOPIC));
            long end = System.currentTimeMillis() + 30_000;
            // Stops when every requested entity has a record or after 30 seconds; on timeout the
            // map is short and the callers' assertions fail on the missing entries.
            while (sent.size() < byId.size() && System.currentTimeMillis() < end) {
                for (ConsumerRecord<Long, byte[]> record : consumer.poll(Duration.ofMillis(500))) {
                    Entity entity = byId.get(record.key());
                    if (entity != null) {
                        // Records are keyed by entity id, and their Avro binary value is decoded
                        // with the schema of that entity's first history entry. Keys of other
                        // entities are skipped, and a later record for the same key replaces an
                        // earlier one.
                        sent.put(record.key(), new GenericDatumReader<GenericRecord>(
                                entity.getFirstEntityHistory().getEntitySchema().getSchema())
                                .read(null, DecoderFactory.get().binaryDecoder(record.value(), null)));
                    }
                }
            }
        }
        return sent;
    }

    private static void assertRejected(CompletableFuture<Result> result, String message) {
        // join wraps the failure in a CompletionException, so the exception type is checked on the
        // cause; the wrapper's message is the cause's text, which is why the reason can be matched
        // on it.
        assertThatThrownBy(result::join).hasCauseInstanceOf(IllegalRecordRuntimeException.class)
                .hasMessageContaining(message);
    }

    /**
     * A clock whose time moves only when a test adds to millis. It starts at the wall time, and
     * withZone ignores the zone and always gives UTC.
     */
    private static class MutableClock extends Clock {
        private final AtomicLong millis = new AtomicLong(System.currentTimeMillis());

        @Override
        public long millis() {
            return millis.get();
        }

        @Override
        public Instant instant() {
            return Instant.ofEpochMilli(millis());
        }

        @Override
        public ZoneOffset getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(java.time.ZoneId zone) {
            return this;
        }
    }
}
