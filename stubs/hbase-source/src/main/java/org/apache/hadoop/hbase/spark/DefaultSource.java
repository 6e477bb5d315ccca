/* Stand-in for the HBase connector's Spark data source (format org.apache.hadoop.hbase.spark): reads a table's rows from Parquet files in a local folder. */
package org.apache.hadoop.hbase.spark;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.RelationProvider;
import org.apache.spark.sql.sources.TableScan;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

import scala.collection.immutable.Map;

/**
 * Serves the connector's options {@code hbase.table} ("namespace:table") and {@code hbase.columns.mapping}
 * ("name type family:qualifier", comma separated). The rows of a table are the Parquet files under
 * {@code <hbase.rootdir>/data/<namespace>/<table>} (HBase's own layout; {@code hbase.rootdir} is taken from the
 * session's Hadoop configuration, else HBase's default under java.io.tmpdir), their columns
 * named by qualifier. A column the files lack, or a table without folder, reads as nulls.
 */
public class DefaultSource implements RelationProvider {

    @Override
    public BaseRelation createRelation(SQLContext sqlContext, Map<String, String> parameters) {
        String[] table = parameters.apply("hbase.table").split(":", 2);
        // HBase's own default when the configuration does not set it
        String rootDir = sqlContext.sparkContext().hadoopConfiguration().get("hbase.rootdir", new File(
                System.getProperty("java.io.tmpdir"), "hbase-" + System.getProperty("user.name") + "/hbase").toURI()
                .toString());
        Path folder = new Path(new Path(new Path(rootDir, "data"), table.length > 1 ? table[0] : "default"),
                table[table.length - 1]);
        return new LocalTable(sqlContext, folder, columns(parameters.apply("hbase.columns.mapping")));
    }

    /**
     * name, type and qualifier of each mapped column; commas inside a type's angle brackets do not split.
     */
    private static List<String[]> columns(String mapping) {
        List<String[]> columns = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= mapping.length(); i++) {
            char c = i < mapping.length() ? mapping.charAt(i) : ',';
            depth += c == '<' ? 1 : c == '>' ? -1 : 0;
            if (c == ',' && depth == 0) {
                String[] parts = mapping.substring(start, i).trim().split("\\s+");
                String qualifier = parts[2].substring(parts[2].indexOf(':') + 1);
                columns.add(new String[] { parts[0], parts[1], qualifier });
                start = i + 1;
            }
        }
        return columns;
    }

    private static final class LocalTable extends BaseRelation implements TableScan {
        private final SQLContext sqlContext;
        private final Path folder;
        private final List<String[]> columns;
        private final StructType schema;

        private LocalTable(SQLContext sqlContext, Path folder, List<String[]> columns) {
            this.sqlContext = sqlContext;
            this.folder = folder;
            this.columns = columns;
            this.schema = new StructType(columns.stream()
                    .map(c -> new StructField(c[0], DataType.fromDDL(c[1]), true,
                            Metadata.empty()))
                    .toArray(StructField[]::new));
        }

        @Override
        public SQLContext sqlContext() {
            return sqlContext;
        }

        @Override
        public StructType schema() {
            return schema;
        }

        @Override
        public RDD<Row> buildScan() {
            try {
                if (!folder.getFileSystem(sqlContext.sparkContext().hadoopConfiguration()).exists(folder)) {
                    return sqlContext.createDataFrame(new ArrayList<>(), schema).rdd();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Dataset<Row> rows = sqlContext.read().parquet(folder.toString());
            List<String> stored = List.of(rows.columns());
            Column[] selected = new Column[columns.size()];
            for (int i = 0; i < selected.length; i++) {
                String[] column = columns.get(i);
                Column value = stored.contains(column[2]) ? functions.col(column[2]) : functions.lit(null);
                selected[i] = value.cast(schema.fields()[i].dataType()).as(column[0]);
            }
            return rows.select(selected).rdd();
        }
    }
}
