/*
 * Reads HierarchyVariablesChangelog records through the shared base. Conditions go to the client
 * as RSQL text, and findOne caches a hit for a minute and fails when more than one record matches.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.HierarchyVariablesChangelog;
import cern.nxcals.api.extraction.metadata.feign.HierarchyVariablesChangelogClient;
import cern.nxcals.api.extraction.metadata.queries.HierarchyVariablesChangelogs;

/**
 * Query-only service over HierarchyVariablesChangelogClient.
 */
class HierarchyVariablesChangelogProvider extends AbstractProvider<HierarchyVariablesChangelog, HierarchyVariablesChangelogClient, HierarchyVariablesChangelogs> implements HierarchyVariablesChangelogService {
    HierarchyVariablesChangelogProvider(HierarchyVariablesChangelogClient httpClient) {
        super(httpClient);
    }
}
