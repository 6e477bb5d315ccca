package cern.nxcals.internal.extraction.metadata;

import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.extraction.metadata.HierarchyService;

import java.util.Optional;

/**
 * Hierarchies, also by id, for the platform's own code.
 */
public interface InternalHierarchyService extends HierarchyService {
    Optional<Hierarchy> findById(long id);
}
