/*
 * Declares a single Feign query endpoint that returns hierarchy-variable changelog records
 * matching a condition string.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.domain.HierarchyVariablesChangelog;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Set;

public interface HierarchyVariablesChangelogClient extends FeignQuerySupport<HierarchyVariablesChangelog> {

    /**
     * The condition is posted as a raw text body to the changelog search path.
     */
    @Override
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine("POST /hierarchyVariables/findAllChangelogs")
    @Body("{condition}")
    Set<HierarchyVariablesChangelog> findAll(@Param("condition") String condition);
}
