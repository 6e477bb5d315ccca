package cern.nxcals.api.extraction.data.spark;

import java.util.List;

import lombok.NonNull;
import lombok.Value;

/**
 * One read: the columns to give, what to read and which rows to keep.
 */
@Value
public class DatasetCriteria<T> {
    @NonNull
    List<ColumnMapping> projection;
    T resources;
    SelectionCriteria selection;

    /**
     * Criteria that read nothing and only shape an empty dataset.
     */
    public static DatasetCriteria<Void> ofProjection(List<ColumnMapping> projection) {
        return new DatasetCriteria<>(projection, null, null);
    }
}
