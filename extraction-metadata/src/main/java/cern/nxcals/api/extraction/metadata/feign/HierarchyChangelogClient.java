/*
 * Sends an RSQL condition as the plain-text body of a POST to /hierarchies/findAllChangelogs and
 * decodes the JSON reply into a set of hierarchy changelogs.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.domain.HierarchyChangelog;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Set;

/**
 * Query-only client of the hierarchy changelogs.
 */
public interface HierarchyChangelogClient extends FeignQuerySupport<HierarchyChangelog> {

    @Override
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine("POST /hierarchies/findAllChangelogs")
    @Body("{condition}")
    Set<HierarchyChangelog> findAll(@Param("condition") String condition);
}
