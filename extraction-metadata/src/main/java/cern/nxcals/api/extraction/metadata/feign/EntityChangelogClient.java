/*
 * Sends an RSQL condition as the plain-text body of a POST to /entities/findAllChangelogs and
 * decodes the JSON reply into a set of entity changelogs.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.domain.EntityChangelog;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Set;

/**
 * Query-only client of the entity changelogs.
 */
public interface EntityChangelogClient extends FeignQuerySupport<EntityChangelog> {

    @Override
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine("POST /entities/findAllChangelogs")
    @Body("{condition}")
    Set<EntityChangelog> findAll(@Param("condition") String condition);
}
