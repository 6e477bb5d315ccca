/*
 * Sends an RSQL condition as the plain-text body of a POST to /variables/findAllChangelogs and
 * decodes the JSON reply into a set of variable changelogs.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.domain.VariableChangelog;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Set;

/**
 * Query-only client of the variable changelogs.
 */
public interface VariableChangelogClient extends FeignQuerySupport<VariableChangelog> {

    @Override
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine("POST /variables/findAllChangelogs")
    @Body("{condition}")
    Set<VariableChangelog> findAll(@Param("condition") String condition);
}
