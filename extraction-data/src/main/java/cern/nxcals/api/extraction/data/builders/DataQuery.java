/*
 * Starts fluent data extraction from a Spark session; the constructor is private, so the static
 * builder is the only way to get an instance. Each entry method puts a new SparkDatasetProducer
 * for the stored session into a fresh QueryData and hands it to a fixed stage sequence. The
 * nesting of the return types gives the order of steps: system, then start time, then the variable
 * or entity stages, ending in a Dataset of Row.
 */
package cern.nxcals.api.extraction.data.builders;

import cern.nxcals.api.extraction.data.builders.fluent.EntityAliasStage;
import cern.nxcals.api.extraction.data.builders.fluent.KeyValueStage;
import cern.nxcals.api.extraction.data.builders.fluent.QueryData;
import cern.nxcals.api.extraction.data.builders.fluent.StageSequenceEntities;
import cern.nxcals.api.extraction.data.builders.fluent.StageSequenceVariables;
import cern.nxcals.api.extraction.data.builders.fluent.SystemStage;
import cern.nxcals.api.extraction.data.builders.fluent.TimeStartStage;
import cern.nxcals.api.extraction.data.builders.fluent.VariableAliasStage;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Entry point for data queries used to extract timeseries based on variable/entity name, system and time window
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class DataQuery {
    /**
     * The same session is given to every producer this instance creates.
     */
    private final SparkSession session;

    /**
     * Lombok's NonNull makes a null session fail here with a NullPointerException rather than
     * later during extraction.
     */
    public static DataQuery builder(@NonNull SparkSession session) {
        return new DataQuery(session);
    }

    public SystemStage<TimeStartStage<VariableAliasStage<Dataset<Row>>, Dataset<Row>>, Dataset<Row>> byVariables() {
        // A new producer and QueryData are made on each call, so two queries started from one
        // DataQuery share no builder state.
        return StageSequenceVariables.sequence().apply(new QueryData<>(new SparkDatasetProducer(session)));
    }

    public SystemStage<TimeStartStage<EntityAliasStage<KeyValueStage<Dataset<Row>>, Dataset<Row>>, Dataset<Row>>,
            Dataset<Row>> byEntities() {
        // Same as byVariables, but after the time stage come entity aliases and then key-value
        // selection.
        return StageSequenceEntities.sequence().apply(new QueryData<>(new SparkDatasetProducer(session)));
    }
}
