package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.VariableConfigChangelog;
import cern.nxcals.api.extraction.metadata.queries.VariableConfigChangelogs;

/**
 * Query-only.
 */
public interface VariableConfigChangelogService extends Queryable<VariableConfigChangelog, VariableConfigChangelogs> {
}
