package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.common.Schemas;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * Reads each criteria's resources, keeps the selected rows and projects them to the criteria's mappings; a
 * criteria with nothing to read gives an empty dataset of the same columns.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
abstract class AbstractDatasetCreator<T> implements DatasetCreator<T> {
    final SparkSession session;

    @Override
    public Dataset<Row> apply(List<DatasetCriteria<T>> criteria) {
        return criteria.stream().map(this::create).reduce(Dataset::union)
                .orElseThrow(() -> new IllegalArgumentException("No criteria to create a dataset from"));
    }

    /**
     * The rows of the criteria's resources, with the stored field names; empty when nothing is there.
     */
    abstract Optional<Dataset<Row>> read(DatasetCriteria<T> criteria);

    private Dataset<Row> create(DatasetCriteria<T> criteria) {
        return read(criteria).map(rows -> rows.where(selected(criteria.getSelection()))
                        .select(columns(criteria.getProjection())))
                .orElseGet(() -> empty(criteria.getProjection()));
    }

    private Column selected(SelectionCriteria selection) {
        Column time = functions.col(DatasetServiceFactory.timeField(selection.getSystemSpec()).name());
        Column selected = functions.col(Schemas.ENTITY_ID.getFieldName()).isin(selection.getEntityIds().toArray());
        TimeWindow window = selection.getTimeWindow();
        if (window.getStartTime() != null) {
            selected = selected.and(time.geq(nanos(window.getStartTime())));
        }
        if (window.getEndTime() != null) {
            selected = selected.and(time.leq(nanos(window.getEndTime())));
        }
        return selected;
    }

    /**
     * Each column goes through its SQL text, so a field name "null" or a quoted name reads as a literal.
     */
    private static Column[] columns(List<ColumnMapping> projection) {
        return projection.stream().map(m -> functions.expr(m.toColumn().toString())).toArray(Column[]::new);
    }

    private Dataset<Row> empty(List<ColumnMapping> projection) {
        StructType schema = new StructType(projection.stream()
                .map(m -> DataTypes.createStructField(m.getQualifiedName(), m.getDataType(), true))
                .toArray(StructField[]::new));
        return session.createDataFrame(Collections.emptyList(), schema);
    }

    // record times are nanoseconds since the epoch
    private static long nanos(Instant time) {
        return TimeUnit.SECONDS.toNanos(time.getEpochSecond()) + time.getNano();
    }
}
