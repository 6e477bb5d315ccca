/*
 * Reads entity schemas through the shared base, which turns conditions into RSQL and caches
 * findOne hits for a minute. It adds no methods.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.EntitySchema;
import cern.nxcals.api.extraction.metadata.feign.EntitySchemaClient;
import cern.nxcals.api.extraction.metadata.queries.EntitySchemas;

/**
 * Query-only service over EntitySchemaClient.
 */
class EntitySchemaProvider extends AbstractProvider<EntitySchema, EntitySchemaClient, EntitySchemas> implements EntitySchemaService {
    EntitySchemaProvider(EntitySchemaClient httpClient) {
        super(httpClient);
    }
}
