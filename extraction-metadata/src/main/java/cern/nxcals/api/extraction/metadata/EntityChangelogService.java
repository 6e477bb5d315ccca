package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.EntityChangelog;
import cern.nxcals.api.extraction.metadata.queries.EntityChangelogs;

/**
 * Query-only.
 */
public interface EntityChangelogService extends Queryable<EntityChangelog, EntityChangelogs> {
}
