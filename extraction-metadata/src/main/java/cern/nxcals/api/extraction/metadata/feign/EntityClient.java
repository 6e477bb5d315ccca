package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.domain.Entity;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Set;

/**
 * Feign client for /entities.
 */
public interface EntityClient extends FeignQuerySupport<Entity> {

    @Override
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine("POST /entities/findAll")
    @Body("{condition}")
    Set<Entity> findAll(@Param("condition") String condition);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine("PUT /entities")
    Set<Entity> updateEntities(Set<Entity> entities);

    /**
     * Finds or creates the entity (with its partition, schema and history) a record belongs to.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine("POST /entities/findOrCreate")
    Entity findOrCreateEntityFor(FindOrCreateEntityRequest request);
}
