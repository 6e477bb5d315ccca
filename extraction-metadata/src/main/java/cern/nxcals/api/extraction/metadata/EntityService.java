package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.extraction.metadata.queries.Entities;

import java.util.Set;

/**
 * Entities of the systems. updateEntities changes stored entities (for example their key values) and returns them as stored.
 */
public interface EntityService extends Queryable<Entity, Entities> {

    Set<Entity> updateEntities(Set<Entity> entities);
}
