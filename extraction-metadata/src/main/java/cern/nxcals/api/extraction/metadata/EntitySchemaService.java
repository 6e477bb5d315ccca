package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.EntitySchema;
import cern.nxcals.api.extraction.metadata.queries.EntitySchemas;

/**
 * Query-only.
 */
public interface EntitySchemaService extends Queryable<EntitySchema, EntitySchemas> {
}
