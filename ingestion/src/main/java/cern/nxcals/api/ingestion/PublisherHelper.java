/*
 * Holds the per-system collaborators a publisher needs: the value-to-ImmutableData converter, the
 * encoder deriving keys, schema and timestamp, the entity service and the data sink. Lombok's
 * NonNull makes construction reject null for those four; systemId is primitive.
 */
package cern.nxcals.api.ingestion;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.domain.KeyValues;
import cern.nxcals.common.avro.DataEncoder;
import cern.nxcals.internal.extraction.metadata.InternalEntityService;

import java.util.function.Function;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@lombok.Builder(builderClassName = "Builder")
class PublisherHelper<V> {
    private final long systemId;
    @NonNull
    private final Function<V, ImmutableData> converter;
    @NonNull
    private final InternalEntityService entityService;
    @NonNull
    private final DataEncoder<KeyValues, KeyValues, String, Long> encoder;
    @NonNull
    private final DataSink<RecordData, DefaultCallback> dataSink;

}
