package cern.nxcals.api.ingestion;

import cern.nxcals.common.utils.ConfigHolder;

import java.util.Collections;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.LongSerializer;

/**
 * Sends each record's Avro bytes to one Kafka topic, keyed by its entity id so that the records of one
 * entity stay in order. The brokers come from the setting kafka.producer.bootstrap.servers (default
 * localhost:19094) and the topic from kafka.producer.topic (default nxcals-records).
 */
@RequiredArgsConstructor
class KafkaDataSink implements DataSink<RecordData, DefaultCallback> {
    static final String SERVERS_KEY = "kafka.producer.bootstrap.servers";
    static final String TOPIC_KEY = "kafka.producer.topic";
    static final String DEFAULT_SERVERS = "localhost:19094";
    static final String DEFAULT_TOPIC = "nxcals-records";

    private final Producer<Long, byte[]> producer;
    private final String topic;
    private final Function<RecordData, byte[]> converter = new RecordDataToBytesConverter();

    static KafkaDataSink fromSettings() {
        Producer<Long, byte[]> producer = new KafkaProducer<>(
                Collections.singletonMap(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG,
                        ConfigHolder.getString(SERVERS_KEY, DEFAULT_SERVERS)),
                new LongSerializer(), new ByteArraySerializer());
        return new KafkaDataSink(producer, ConfigHolder.getString(TOPIC_KEY, DEFAULT_TOPIC));
    }

    /**
     * A failure to convert or hand over the record reaches the callback too.
     */
    @Override
    public void send(RecordData data, DefaultCallback callback) {
        try {
            producer.send(new ProducerRecord<>(topic, data.getEntityId(), converter.apply(data)),
                    (metadata, exception) -> callback.accept(exception == null ? Result.SUCCESS : null, exception));
        } catch (RuntimeException exception) {
            callback.accept(null, exception);
        }
    }
}
