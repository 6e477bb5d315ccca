/*
 * A deprecated holder that forwards row conversion to the converter in cern.nxcals.api.converters;
 * its private constructor throws, so no instance can be made.
 */
package cern.nxcals.api.extraction.data.converter;

import cern.cmw.datax.ImmutableData;

import lombok.NonNull;

import org.apache.spark.sql.Row;

public final class SparkRowToImmutableDataConverter {

    @Deprecated
    public static ImmutableData convert(@NonNull Row source) {
        return cern.nxcals.api.converters.SparkRowToImmutableDataConverter.convert(source);
    }

    private SparkRowToImmutableDataConverter() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
