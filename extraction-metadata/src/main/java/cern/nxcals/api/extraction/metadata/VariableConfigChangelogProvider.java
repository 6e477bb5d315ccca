/*
 * Serves variable config changelog queries by handing the client to AbstractProvider. The
 * inherited findAll and findOne reach the client's POST to /variableConfigs/findAllChangelogs.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.VariableConfigChangelog;
import cern.nxcals.api.extraction.metadata.feign.VariableConfigChangelogClient;
import cern.nxcals.api.extraction.metadata.queries.VariableConfigChangelogs;

/**
 * Query-only service over VariableConfigChangelogClient.
 */
class VariableConfigChangelogProvider extends AbstractProvider<VariableConfigChangelog, VariableConfigChangelogClient, VariableConfigChangelogs> implements VariableConfigChangelogService {
    VariableConfigChangelogProvider(VariableConfigChangelogClient httpClient) {
        super(httpClient);
    }
}
