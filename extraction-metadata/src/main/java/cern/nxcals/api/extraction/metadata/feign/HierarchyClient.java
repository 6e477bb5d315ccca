/*
 * Declares the hierarchy endpoints of the remote metadata service as a Feign interface. Condition
 * queries are posted as plain text. Variable and entity links are read or changed per hierarchy id
 * using flat sets of ids, unlike the map form in the group client. There are also create, update,
 * leaf deletion and a lookup of the hierarchies that hold a given variable.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.Variable;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Set;

public interface HierarchyClient extends FeignQuerySupport<Hierarchy> {

    /**
     * The condition string becomes the raw text body, not JSON.
     */
    @Override
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine("POST /hierarchies/findAll")
    @Body("{condition}")
    Set<Hierarchy> findAll(@Param("condition") String condition);

    /**
     * The read is a POST with no request body, unlike the GET used by the group client for the
     * same kind of read.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "POST /hierarchies/{id}/variables", decodeSlash = false)
    Set<Variable> getVariables(@Param("id") long id);

    /**
     * PUT, POST and DELETE on the same variables-ids path each send the set of ids as a JSON array
     * body.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "PUT /hierarchies/{id}/variables-ids", decodeSlash = false)
    void setVariables(@Param("id") long id, Set<Long> variableIds);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "POST /hierarchies/{id}/variables-ids", decodeSlash = false)
    void addVariables(@Param("id") long id, Set<Long> variableIds);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "DELETE /hierarchies/{id}/variables-ids", decodeSlash = false)
    void removeVariables(@Param("id") long id, Set<Long> variableIds);

    /**
     * Like getVariables, the read is a POST without a body.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "POST /hierarchies/{id}/entities", decodeSlash = false)
    Set<Entity> getEntities(@Param("id") long id);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "PUT /hierarchies/{id}/entities-ids", decodeSlash = false)
    void setEntities(@Param("id") long id, Set<Long> entityIds);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "POST /hierarchies/{id}/entities-ids", decodeSlash = false)
    void addEntities(@Param("id") long id, Set<Long> entityIds);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "DELETE /hierarchies/{id}/entities-ids", decodeSlash = false)
    void removeEntities(@Param("id") long id, Set<Long> entityIds);

    /**
     * The path has no placeholders, so decodeSlash has no effect here; the hierarchy travels as
     * JSON in both directions.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "POST /hierarchies", decodeSlash = false)
    Hierarchy create(Hierarchy hierarchy);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "PUT /hierarchies", decodeSlash = false)
    Hierarchy update(Hierarchy hierarchy);

    /**
     * The id is the hierarchy to remove, sent as a DELETE with no body.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "DELETE /hierarchies/{id}", decodeSlash = false)
    void deleteLeaf(@Param("id") long id);

    /**
     * The id in the path is the variable's id, not a hierarchy id, and the result is every
     * hierarchy returned for it.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "GET /hierarchies/variables/{id}", decodeSlash = false)
    Set<Hierarchy> getHierarchiesForVariable(@Param("id") long id);
}
