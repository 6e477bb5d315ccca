/*
 * Serves variable changelog queries by handing the client to AbstractProvider, whose inherited
 * findAll and findOne do all the work. The class adds no methods.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.VariableChangelog;
import cern.nxcals.api.extraction.metadata.feign.VariableChangelogClient;
import cern.nxcals.api.extraction.metadata.queries.VariableChangelogs;

/**
 * Query-only service over VariableChangelogClient.
 */
class VariableChangelogProvider extends AbstractProvider<VariableChangelog, VariableChangelogClient, VariableChangelogs> implements VariableChangelogService {
    VariableChangelogProvider(VariableChangelogClient httpClient) {
        super(httpClient);
    }
}
