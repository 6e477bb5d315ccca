package cern.nxcals.api.extraction.data.spark;

import java.util.Optional;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Reads nothing: gives an empty dataset with the projection's columns.
 */
class EmptyDatasetCreator extends AbstractDatasetCreator<Void> {
    EmptyDatasetCreator(SparkSession session) {
        super(session);
    }

    @Override
    Optional<Dataset<Row>> read(DatasetCriteria<Void> criteria) {
        return Optional.empty();
    }
}
