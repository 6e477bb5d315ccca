package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.common.domain.EntityResource;
import cern.nxcals.common.domain.QueryDataCriteria;

import feign.Headers;
import feign.RequestLine;

import java.util.Set;

/**
 * Feign client for /resources: where the data a query asks for lies.
 */
public interface EntityResourceClient {

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine("POST /resources/findBy")
    Set<EntityResource> findBy(QueryDataCriteria criteria);
}
