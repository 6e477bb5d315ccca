/*
 * Looks up systems by turning a name or id into a SystemSpecs condition and passing it to the
 * inherited findOne. Both lookups therefore share one query path, including its error when more
 * than one system matches.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.metadata.feign.SystemSpecClient;
import cern.nxcals.api.extraction.metadata.queries.SystemSpecs;
import cern.nxcals.internal.extraction.metadata.InternalSystemSpecService;

import java.util.Optional;

import lombok.NonNull;

/**
 * Systems by name or id, through the findOne cache.
 */
class SystemSpecProvider extends AbstractProvider<SystemSpec, SystemSpecClient, SystemSpecs>
        implements InternalSystemSpecService {
    SystemSpecProvider(SystemSpecClient httpClient) {
        super(httpClient);
    }

    @Override
    public Optional<SystemSpec> findByName(@NonNull String name) {
        // The name match is exact and case-sensitive. @NonNull throws NullPointerException on a
        // null name before any query is built.
        return findOne(SystemSpecs.suchThat().name().eq(name));
    }

    @Override
    public Optional<SystemSpec> findById(long id) {
        return findOne(SystemSpecs.suchThat().id().eq(id));
    }
}
