package cern.nxcals.api.extraction.data.spark;

import lombok.NonNull;
import lombok.Value;

import org.apache.avro.Schema;

/**
 * An HBase table and the schema of the rows read from it.
 */
@Value
public class HBaseResource {
    @NonNull
    String tableName;
    @NonNull
    Schema schema;
    @NonNull
    String namespace;
}
