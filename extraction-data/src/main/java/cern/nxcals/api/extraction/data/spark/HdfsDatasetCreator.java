/*
 * Reads the Parquet data of a set of HDFS folders into one dataset. read keeps only the folders
 * that exist, checking each one through the file system that the session's Hadoop configuration
 * gives for its URI. When none is left it returns empty rather than reading zero paths.
 */
package cern.nxcals.api.extraction.data.spark;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Optional;
import java.util.Set;

import org.apache.hadoop.fs.Path;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Reads the Parquet files under the criteria's folders; folders that hold no data yet are skipped.
 */
class HdfsDatasetCreator extends AbstractDatasetCreator<Set<URI>> {
    HdfsDatasetCreator(SparkSession session) {
        super(session);
    }

    @Override
    Optional<Dataset<Row>> read(DatasetCriteria<Set<URI>> criteria) {
        String[] paths = criteria.getResources().stream().filter(this::exists).map(URI::toString)
                .toArray(String[]::new);
        // Example: of two folders where only one exists, the dataset reads just that one.
        return paths.length == 0 ? Optional.empty() : Optional.of(session.read().parquet(paths));
    }

    private boolean exists(URI folder) {
        Path path = new Path(folder);
        try {
            // A failure while checking is rethrown unchecked, so the read stops instead of
            // treating the folder as absent.
            return path.getFileSystem(session.sparkContext().hadoopConfiguration()).exists(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
