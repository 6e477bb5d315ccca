/*
 * Reads hierarchy changelogs through the shared base: conditions go to HierarchyChangelogClient as
 * RSQL text, and findOne caches a hit for a minute. Nothing here changes data.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.HierarchyChangelog;
import cern.nxcals.api.extraction.metadata.feign.HierarchyChangelogClient;
import cern.nxcals.api.extraction.metadata.queries.HierarchyChangelogs;

/**
 * Query-only service over HierarchyChangelogClient.
 */
class HierarchyChangelogProvider extends AbstractProvider<HierarchyChangelog, HierarchyChangelogClient, HierarchyChangelogs> implements HierarchyChangelogService {
    HierarchyChangelogProvider(HierarchyChangelogClient httpClient) {
        super(httpClient);
    }
}
