package cern.nxcals.common.config;

import org.apache.spark.sql.SparkSession;

/**
 * Changes a Spark session before it is handed out, such as registering functions or settings.
 */
@FunctionalInterface
public interface SparkSessionModifier {
    void modify(SparkSession session);
}
