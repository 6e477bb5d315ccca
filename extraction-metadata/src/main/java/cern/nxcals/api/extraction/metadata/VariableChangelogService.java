package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.VariableChangelog;
import cern.nxcals.api.extraction.metadata.queries.VariableChangelogs;

/**
 * Query-only.
 */
public interface VariableChangelogService extends Queryable<VariableChangelog, VariableChangelogs> {
}
