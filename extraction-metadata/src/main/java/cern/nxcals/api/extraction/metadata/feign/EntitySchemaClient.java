/*
 * Sends an RSQL condition as the plain-text body of a POST to /schemas/findAll and decodes the
 * JSON reply into a set of entity schemas.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.domain.EntitySchema;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Set;

/**
 * Feign client for /schemas, query-only.
 */
public interface EntitySchemaClient extends FeignQuerySupport<EntitySchema> {

    @Override
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine("POST /schemas/findAll")
    @Body("{condition}")
    Set<EntitySchema> findAll(@Param("condition") String condition);
}
