package cern.nxcals.internal.extraction.metadata;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.metadata.SystemSpecService;

import java.util.Optional;

/**
 * Systems, also by id, for the platform's own code.
 */
public interface InternalSystemSpecService extends SystemSpecService {
    Optional<SystemSpec> findById(long id);
}
