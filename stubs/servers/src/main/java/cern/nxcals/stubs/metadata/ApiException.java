/* Stand-in for the metadata service's error answers: a failure with its HTTP status, written as an ApiError. */
package cern.nxcals.stubs.metadata;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import lombok.Getter;

/**
 * Thrown by a handler to answer with a status: 404 for a missing resource, 400 for a bad request, 409 for a
 * conflict.
 */
@Getter
public class ApiException extends RuntimeException {
    private final int status;

    public ApiException(int status, String message) {
        super(message);
        this.status = status;
    }

    public static ApiException notFound(String what, Object id) {
        return new ApiException(404, what + " " + id + " not found");
    }

    public static ApiException badRequest(String message) {
        return new ApiException(400, message);
    }

    public static ApiException conflict(String message) {
        return new ApiException(409, message);
    }

    static ObjectNode toApiError(ObjectMapper mapper, int status, String message) {
        ObjectNode error = mapper.createObjectNode();
        error.put("message", message);
        error.put("repeatable", status >= 500);
        return error;
    }
}
