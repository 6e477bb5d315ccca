/*
 * Looks up the entity resources for a query criteria by passing the criteria straight to the HTTP
 * client and returning its set as is. It keeps no cache and does not extend the shared provider
 * base.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.extraction.metadata.feign.EntityResourceClient;
import cern.nxcals.common.domain.EntityResource;
import cern.nxcals.common.domain.QueryDataCriteria;
import cern.nxcals.internal.extraction.metadata.EntityResourceService;

import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Entity resources straight from the service, never cached (data folders change as data arrives).
 */
@RequiredArgsConstructor
class EntityResourceProvider implements EntityResourceService {
    @NonNull
    private final EntityResourceClient httpClient;

    @Override
    public Set<EntityResource> findBy(@NonNull QueryDataCriteria criteria) {
        return httpClient.findBy(criteria);
    }
}
