/*
 * Pairs the resolved entity resources with the query they answer, as input to dataset creation.
 * Lombok rejects null for either field, and the time window and search type are read straight from
 * the query.
 */
package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.extraction.data.builders.fluent.QueryData;
import cern.nxcals.common.domain.EntityResource;

import java.util.Collection;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.Value;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

@Value
@Getter(AccessLevel.PACKAGE)
public class ResourcesAndQuery {
    @NonNull
    Collection<EntityResource> resources;
    @NonNull
    QueryData<Dataset<Row>> query;

    boolean isVariableSearch() {
        return query.isVariableSearch();
    }

    TimeWindow getTimeWindow() {
        return query.getTimeWindow();
    }
}
