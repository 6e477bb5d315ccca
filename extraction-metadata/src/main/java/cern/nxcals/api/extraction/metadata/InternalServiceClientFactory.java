package cern.nxcals.api.extraction.metadata;

import cern.nxcals.internal.extraction.metadata.EntityResourceService;
import cern.nxcals.internal.extraction.metadata.InternalEntityService;
import cern.nxcals.internal.extraction.metadata.InternalHierarchyService;
import cern.nxcals.internal.extraction.metadata.InternalSystemSpecService;

/**
 * Factory of the services the platform's own code uses (publishing, extraction). They are the same
 * instances ServiceClientFactory hands out, so their caches are shared.
 */
public final class InternalServiceClientFactory {

    public static InternalEntityService createEntityService() {
        return (InternalEntityService) ServiceClientFactory.createEntityService();
    }

    public static InternalSystemSpecService createSystemSpecService() {
        return (InternalSystemSpecService) ServiceClientFactory.createSystemSpecService();
    }

    public static InternalHierarchyService createHierarchyService() {
        return (InternalHierarchyService) ServiceClientFactory.createHierarchyService();
    }

    public static EntityResourceService createEntityResourceService() {
        return new EntityResourceProvider(InternalClientFactory.createResourceService());
    }

    private InternalServiceClientFactory() {
    }
}
