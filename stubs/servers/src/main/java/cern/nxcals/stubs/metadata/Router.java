/* Stand-in for the metadata service's HTTP layer: routes a request to its handler and writes JSON or an ApiError. */
package cern.nxcals.stubs.metadata;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Routes by HTTP method and path template ({@code /variables/{id}}); among the templates that match, the one with
 * the most literal segments wins. A handler's result is written as JSON (nothing for null), an
 * {@link ApiException} as an ApiError with its status, a malformed request as 400. Requests are served one at a
 * time, so handlers see a consistent {@link Store}.
 */
@Slf4j
public final class Router implements HttpHandler {
    private final List<Route> routes = new ArrayList<>();
    private final ObjectMapper mapper;

    public Router(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * A handler of one route: returns what is written as the JSON body, or null for an empty one.
     */
    @FunctionalInterface
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    public Router add(String method, String template, Handler handler) {
        routes.add(new Route(method, template.split("/"), handler));
        return this;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        int status = 200;
        byte[] body;
        try {
            body = write(dispatch(exchange, method, path));
        } catch (ApiException e) {
            status = e.getStatus();
            body = error(status, e.getMessage());
        } catch (IllegalArgumentException | JsonProcessingException e) {
            status = 400;
            body = error(status, e.toString());
        } catch (Exception e) {
            log.error("{} {} failed", method, path, e);
            status = 500;
            body = error(status, e.toString());
        }
        if (status != 200) {
            log.info("{} {} -> {} {}", method, path, status, new String(body, StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object dispatch(HttpExchange exchange, String method, String path) throws Exception {
        String[] segments = path.split("/");
        Route best = null;
        for (Route route : routes) {
            if (route.method.equals(method) && route.matches(segments)
                    && (best == null || route.literals() > best.literals())) {
                best = route;
            }
        }
        if (best == null) {
            throw new ApiException(404, "No resource at " + method + " " + path);
        }
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < segments.length; i++) {
            if (best.isParam(i)) {
                params.put(best.segments[i].substring(1, best.segments[i].length() - 1), decode(segments[i]));
            }
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return best.handler.handle(new Request(mapper, params, text));
    }

    private byte[] write(Object result) throws JsonProcessingException {
        return result == null ? new byte[0] : mapper.writeValueAsBytes(result);
    }

    private byte[] error(int status, String message) throws JsonProcessingException {
        return mapper.writeValueAsBytes(ApiException.toApiError(mapper, status, message));
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static final class Route {
        private final String method;
        private final String[] segments;
        private final Handler handler;

        private Route(String method, String[] segments, Handler handler) {
            this.method = method;
            this.segments = segments;
            this.handler = handler;
        }

        private boolean isParam(int i) {
            return segments[i].startsWith("{");
        }

        private boolean matches(String[] path) {
            if (path.length != segments.length) {
                return false;
            }
            for (int i = 0; i < path.length; i++) {
                if (!isParam(i) && !segments[i].equals(path[i])) {
                    return false;
                }
            }
            return true;
        }

        private int literals() {
            int count = 0;
            for (int i = 0; i < segments.length; i++) {
                count += isParam(i) ? 0 : 1;
            }
            return count;
        }
    }
}
