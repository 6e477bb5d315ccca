/*
 * Read-only access to systems: the inherited condition queries plus an exact name lookup that is
 * empty when no system has that name.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.metadata.queries.SystemSpecs;

import java.util.Optional;

/**
 * Systems, read only.
 */
public interface SystemSpecService extends Queryable<SystemSpec, SystemSpecs> {

    Optional<SystemSpec> findByName(String name);
}
