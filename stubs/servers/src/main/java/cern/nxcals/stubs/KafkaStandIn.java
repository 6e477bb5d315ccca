/* Stand-in for the Kafka cluster: the real Apache Kafka broker (with its ZooKeeper), started in-process by spring-kafka-test. */
package cern.nxcals.stubs;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * One broker listening on localhost at the port of the setting kafka.port; topics are created when
 * first written to. Its logs live in a temporary folder, removed when it stops.
 */
public class KafkaStandIn implements StandIn {
    private static final Logger log = LoggerFactory.getLogger(KafkaStandIn.class);

    @Override
    public AutoCloseable start(Properties settings) {
        int port = Integer.parseInt(settings.getProperty("kafka.port"));
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1).kafkaPorts(port)
                .brokerProperty("auto.create.topics.enable", "true");
        broker.afterPropertiesSet();
        log.info("Kafka broker running at {}", broker.getBrokersAsString());
        return broker::destroy;
    }
}
