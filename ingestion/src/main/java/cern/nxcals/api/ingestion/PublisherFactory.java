package cern.nxcals.api.ingestion;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.metadata.InternalServiceClientFactory;
import cern.nxcals.api.extraction.metadata.SystemSpecService;
import cern.nxcals.internal.extraction.metadata.InternalEntityService;

import java.time.Clock;
import java.time.Duration;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Gives publishers of a system's records. Those of one factory share its data sink: from
 * {@link #newInstance()}, the Kafka topic of the settings (see {@link KafkaDataSink}); the metadata
 * service is the one of the client settings (service.url).
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public final class PublisherFactory {
    private final SystemSpecService systemService;
    private final InternalEntityService entityService;
    private final DataSink<RecordData, DefaultCallback> dataSink;

    public static PublisherFactory newInstance() {
        return new PublisherFactory(InternalServiceClientFactory.createSystemSpecService(),
                InternalServiceClientFactory.createEntityService(), KafkaDataSink.fromSettings());
    }

    /**
     * A publisher that sends each value at once.
     *
     * @throws IllegalArgumentException when there is no system of that name
     */
    public <V> Publisher<V> createPublisher(@NonNull String systemName, @NonNull Function<V, ImmutableData> converter) {
        return new PublisherImpl<>(helper(systemName, converter));
    }

    /**
     * A publisher that holds each value for the buffer time, then sends all that are due together.
     *
     * @throws IllegalArgumentException when there is no system of that name
     */
    public <V> Publisher<V> createBufferedPublisher(@NonNull String systemName,
            @NonNull Function<V, ImmutableData> converter, @NonNull Duration bufferTime) {
        return new BufferedPublisher<>(helper(systemName, converter), bufferTime, Clock.systemUTC());
    }

    private <V> PublisherHelper<V> helper(String systemName, Function<V, ImmutableData> converter) {
        SystemSpec system = systemService.findByName(systemName)
                .orElseThrow(() -> new IllegalArgumentException("No system named " + systemName));
        return PublisherHelper.<V>builder().systemId(system.getId()).converter(converter).entityService(entityService)
                .encoder(new DataEncoderImpl(system)).dataSink(dataSink).build();
    }
}
