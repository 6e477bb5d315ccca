/*
 * Maps the variable operations onto HTTP calls. Queries post RSQL text; writes send one variable
 * or a set as JSON and decode the server's copy; deletes send ids and expect no result.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.domain.Variable;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Set;

/**
 * Feign client for /variables. Bodies travel as JSON, findAll sends its condition as plain text.
 */
public interface VariableClient extends FeignQuerySupport<Variable> {

    /**
     * The condition travels in the body rather than the URL, placed as-is into the {condition}
     * template, so RSQL quotes and operators need no URL encoding.
     */
    @Override
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @RequestLine("POST /variables/findAll")
    @Body("{condition}")
    Set<Variable> findAll(@Param("condition") String condition);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine("POST /variables")
    Variable create(Variable variable);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine("PUT /variables")
    Variable update(Variable variable);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine("POST /variables/createAll")
    Set<Variable> createAll(Set<Variable> variables);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine("PUT /variables/updateAll")
    Set<Variable> updateAll(Set<Variable> variables);

    /**
     * The id is a long, so the expanded path holds only digits and perhaps a minus sign.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine(value = "DELETE /variables/{id}", decodeSlash = false)
    void delete(@Param("id") long id);

    /**
     * Bulk delete uses POST, with the id set as a JSON array body.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @RequestLine("POST /variables/deleteAll")
    void deleteAll(Set<Long> ids);
}
