/*
 * Reads entity changelogs through the shared base, which sends conditions to the client as RSQL
 * text and keeps findOne hits for a minute. It adds no methods of its own.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.EntityChangelog;
import cern.nxcals.api.extraction.metadata.feign.EntityChangelogClient;
import cern.nxcals.api.extraction.metadata.queries.EntityChangelogs;

/**
 * Query-only service over EntityChangelogClient.
 */
class EntityChangelogProvider extends AbstractProvider<EntityChangelog, EntityChangelogClient, EntityChangelogs> implements EntityChangelogService {
    EntityChangelogProvider(EntityChangelogClient httpClient) {
        super(httpClient);
    }
}
