/*
 * Turns a finished query into a Spark dataset. The query data becomes search criteria, and the
 * entity resource service returns the matching resources. A dataset service built on the session
 * then reads those resources together with the original query. DataQuery passes one instance to
 * each new QueryData.
 */
package cern.nxcals.api.extraction.data.builders;

import cern.nxcals.api.extraction.data.builders.fluent.QueryData;
import cern.nxcals.api.extraction.data.spark.DatasetService;
import cern.nxcals.api.extraction.data.spark.DatasetServiceFactory;
import cern.nxcals.api.extraction.data.spark.ResourcesAndQuery;
import cern.nxcals.api.extraction.metadata.InternalServiceClientFactory;
import cern.nxcals.common.domain.EntityResource;
import cern.nxcals.common.domain.QueryDataCriteria;

import java.util.Collection;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

@RequiredArgsConstructor
public class SparkDatasetProducer implements Function<QueryData<Dataset<Row>>, Dataset<Row>> {
    private final SparkSession session;

    @Override
    public Dataset<Row> apply(QueryData<Dataset<Row>> queryData) {
        QueryDataCriteria queryDataCriteria = queryData.toQueryDataCriteria();
        Collection<EntityResource> resources = InternalServiceClientFactory.createEntityResourceService()
                .findBy(queryDataCriteria);
        DatasetService accessService = DatasetServiceFactory.createDataAccessService(session);
        // The query travels with the resources because ResourcesAndQuery exposes both, for example
        // the alias fields and search kind read by ColumnMapper.
        return accessService.createDataset(new ResourcesAndQuery(resources, queryData));
    }
}
