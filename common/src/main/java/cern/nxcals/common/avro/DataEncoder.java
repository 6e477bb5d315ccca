package cern.nxcals.common.avro;

import cern.cmw.datax.ImmutableData;

/**
 *
 * Auxiliary interface to separate encoding types from implementation.
 */
public interface DataEncoder<K, P, S, T> {

    /**
     * Each method encodes its own part of the same ImmutableData record.
     */
    K encodeEntityKeyValues(ImmutableData data);

    P encodePartitionKeyValues(ImmutableData data);

    S encodeRecordFieldDefinitions(ImmutableData data);

    T encodeTimeKeyValues(ImmutableData data);
}
