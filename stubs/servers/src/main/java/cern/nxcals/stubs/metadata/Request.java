/* Stand-in for the metadata service's HTTP layer: one request as a handler sees it. */
package cern.nxcals.stubs.metadata;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The path parameters of a request and its body (JSON or, for the findAll paths, RSQL text).
 */
public final class Request {
    private final ObjectMapper mapper;
    private final Map<String, String> params;
    private final String body;

    Request(ObjectMapper mapper, Map<String, String> params, String body) {
        this.mapper = mapper;
        this.params = params;
        this.body = body;
    }

    public String body() {
        return body;
    }

    /**
     * The id in the path.
     */
    public long id() {
        return Long.parseLong(params.get("id"));
    }

    public JsonNode json() throws JsonProcessingException {
        if (body.isBlank()) {
            throw new IllegalArgumentException("Missing request body");
        }
        return mapper.readTree(body);
    }

    /**
     * The body as one JSON object.
     */
    public ObjectNode object() throws JsonProcessingException {
        JsonNode node = json();
        if (!node.isObject()) {
            throw new IllegalArgumentException("Expected a JSON object, got " + body);
        }
        return (ObjectNode) node;
    }

    /**
     * The body as a JSON array of objects.
     */
    public List<ObjectNode> objects() throws JsonProcessingException {
        List<ObjectNode> objects = new ArrayList<>();
        for (JsonNode node : array()) {
            if (!node.isObject()) {
                throw new IllegalArgumentException("Expected JSON objects, got " + node);
            }
            objects.add((ObjectNode) node);
        }
        return objects;
    }

    /**
     * The body as a JSON array of numbers (ids); an empty body reads as none.
     */
    public List<Long> ids() throws JsonProcessingException {
        List<Long> ids = new ArrayList<>();
        if (!body.isBlank()) {
            for (JsonNode node : array()) {
                if (!node.canConvertToLong()) {
                    throw new IllegalArgumentException("Expected ids, got " + node);
                }
                ids.add(node.asLong());
            }
        }
        return ids;
    }

    private JsonNode array() throws JsonProcessingException {
        JsonNode node = json();
        if (!node.isArray()) {
            throw new IllegalArgumentException("Expected a JSON array, got " + body);
        }
        return node;
    }
}
