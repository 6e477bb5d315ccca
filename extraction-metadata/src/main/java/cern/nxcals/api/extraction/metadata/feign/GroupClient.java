/*
 * Declares the group endpoints of the remote metadata service as a Feign interface; a Feign
 * builder turns it into an HTTP client. Queries send a condition string as plain text. Create and
 * update send the group as JSON and get it back, and the variable and entity methods exchange maps
 * from string keys to sets of domain objects or of numeric ids.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.Group;
import cern.nxcals.api.domain.Variable;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Map;
import java.util.Set;

public interface GroupClient extends FeignQuerySupport<Group> {

    @Override
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine("POST /groups/findAll")
    @Body("{condition}")
    Set<Group> findAll(@Param("condition") String condition);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine("POST /groups")
    Group create(Group group);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine("PUT /groups")
    Group update(Group group);

    /**
     * With decodeSlash = false, an encoded slash in the expanded id is not turned back into a path
     * separator.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "DELETE /groups/{id}", decodeSlash = false)
    void delete(@Param("id") long id);

    /**
     * With a builder from FeignBuilderProvider, a 404 here returns an empty map rather than
     * throwing.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "GET /groups/{id}/variables", decodeSlash = false)
    Map<String, Set<Variable>> getVariables(@Param("id") long id);

    /**
     * The set, add and remove variants hit the same path with PUT, POST and DELETE and send the
     * same kind of id map as a JSON body; the DELETE request also carries a body.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "PUT /groups/{id}/variables-ids", decodeSlash = false)
    void setVariables(@Param("id") long id, Map<String, Set<Long>> variableIds);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "POST /groups/{id}/variables-ids", decodeSlash = false)
    void addVariables(@Param("id") long id, Map<String, Set<Long>> variableIds);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "DELETE /groups/{id}/variables-ids", decodeSlash = false)
    void removeVariables(@Param("id") long id, Map<String, Set<Long>> variableIds);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "GET /groups/{id}/entities", decodeSlash = false)
    Map<String, Set<Entity>> getEntities(@Param("id") long id);

    /**
     * Mirrors the variable-id methods above, but for entity ids on the entities-ids path.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "PUT /groups/{id}/entities-ids", decodeSlash = false)
    void setEntities(@Param("id") long id, Map<String, Set<Long>> entityIds);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "POST /groups/{id}/entities-ids", decodeSlash = false)
    void addEntities(@Param("id") long id, Map<String, Set<Long>> entityIds);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "DELETE /groups/{id}/entities-ids", decodeSlash = false)
    void removeEntities(@Param("id") long id, Map<String, Set<Long>> entityIds);
}
