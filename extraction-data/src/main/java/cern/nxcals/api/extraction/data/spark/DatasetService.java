package cern.nxcals.api.extraction.data.spark;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Reads the data of found entity resources into one dataset shaped by the query.
 */
public interface DatasetService {
    Dataset<Row> createDataset(ResourcesAndQuery input);
}
