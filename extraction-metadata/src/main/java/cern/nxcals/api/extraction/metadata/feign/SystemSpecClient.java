/*
 * Sends an RSQL condition as the plain-text body of a POST to /systems/findAll and decodes the
 * JSON reply into a set of systems.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.domain.SystemSpec;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Set;

/**
 * Feign client for /systems, query-only.
 */
public interface SystemSpecClient extends FeignQuerySupport<SystemSpec> {

    @Override
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine("POST /systems/findAll")
    @Body("{condition}")
    Set<SystemSpec> findAll(@Param("condition") String condition);
}
