package cern.nxcals.api.extraction.data.spark;

import java.util.List;
import java.util.function.Function;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Reads one storage: one dataset per criteria, each projected to the criteria's mappings, unioned in order.
 *
 * @param <T> what a criteria names to read in that storage
 */
public interface DatasetCreator<T> extends Function<List<DatasetCriteria<T>>, Dataset<Row>> {
}
