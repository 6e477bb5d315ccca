/*
 * Loads one HBase table as a Spark dataset. read takes the table and its Avro schema from the
 * criteria and hands them to the connector's Spark format, naming the table as namespace:table.
 * The column mapping is derived from the schema, so each schema field becomes a dataset column of
 * the same name. As with any Spark source, load only defines the dataset, and the table is scanned
 * when an action runs.
 */
package cern.nxcals.api.extraction.data.spark;

import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

import static cern.nxcals.api.extraction.data.ExtractionUtils.getDataTypeFor;

/**
 * Reads the criteria's HBase table through the HBase connector's Spark format, one column per schema field.
 */
class HBaseDatasetCreator extends AbstractDatasetCreator<HBaseResource> {
    static final String FORMAT = "org.apache.hadoop.hbase.spark";
    private static final String COLUMN_FAMILY = "d";

    HBaseDatasetCreator(SparkSession session) {
        super(session);
    }

    @Override
    Optional<Dataset<Row>> read(DatasetCriteria<HBaseResource> criteria) {
        HBaseResource table = criteria.getResources();
        return Optional.of(session.read().format(FORMAT)
                .option("hbase.table", table.getNamespace() + ":" + table.getTableName())
                .option("hbase.columns.mapping", columnsMapping(table.getSchema()))
                .option("hbase.spark.use.hbasecontext", false)
                .load());
    }

    /**
     * The connector's mapping: "name type family:qualifier" per field, comma separated.
     */
    private static String columnsMapping(Schema schema) {
        // Example: a field named current whose Spark type is double gives "current double
        // d:current". Entries are joined by commas with no spaces, and every qualifier equals its
        // field name.
        return schema.getFields().stream()
                .map(f -> f.name() + " " + getDataTypeFor(f.schema()).catalogString() + " " + COLUMN_FAMILY + ":"
                        + f.name())
                .collect(Collectors.joining(","));
    }
}
