package cern.nxcals.api.ingestion;

import cern.cmw.datax.ImmutableData;

/**
 * An encoder which specifies how to transform the {@link ImmutableData} into various fields needed for data service.
 * Please note that entity keys MUST NOT change over time. Wrongly negotiated entity keys' definitions will
 * result in many entities with the same values for key fields.
 *
 * @param <K> - EntityKey type
 * @param <P> - PartitionKey type
 * @param <S> - Schema type
 * @param <T> - Timestamp type
 * @deprecated Start using {@link cern.nxcals.common.avro.DataEncoder} instead of this class,
 * This interface won't be maintained anymore. Use a {@link DataSink} to
 * get a publisher of your custom data directly, just provide adapters to data sink.
 */
@Deprecated
public interface DataServiceEncoder<K, P, S, T> {
    /**
     * Two records with equal entity keys from this method resolve to the same entity.
     */
    K encodeEntityKeyValues(ImmutableData record);

    P encodePartitionKeyValues(ImmutableData record);

    S encodeRecordFieldDefinitions(ImmutableData record);

    /**
     * Both publishers reject a record whose Long timestamp is null or not positive.
     */
    T encodeTimeKeyValues(ImmutableData record);
}
