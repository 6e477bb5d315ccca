package cern.nxcals.internal.extraction.metadata;

import cern.nxcals.common.domain.EntityResource;
import cern.nxcals.common.domain.QueryDataCriteria;

import java.util.Set;

/**
 * Where the data of a query lies, for the platform's extraction.
 */
public interface EntityResourceService {
    /**
     * One resource per entity history (and variable config, for variables) within the query window;
     * none when nothing matches.
     */
    Set<EntityResource> findBy(QueryDataCriteria criteria);
}
