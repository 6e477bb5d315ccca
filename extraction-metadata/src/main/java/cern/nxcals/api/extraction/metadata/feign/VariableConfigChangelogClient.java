/*
 * Sends an RSQL condition as the plain-text body of a POST to /variableConfigs/findAllChangelogs
 * and decodes the JSON reply into a set of variable config changelogs.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.domain.VariableConfigChangelog;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Set;

/**
 * Query-only client of the variable config changelogs.
 */
public interface VariableConfigChangelogClient extends FeignQuerySupport<VariableConfigChangelog> {

    @Override
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine("POST /variableConfigs/findAllChangelogs")
    @Body("{condition}")
    Set<VariableConfigChangelog> findAll(@Param("condition") String condition);
}
