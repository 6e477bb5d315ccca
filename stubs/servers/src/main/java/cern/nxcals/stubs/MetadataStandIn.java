/* Stand-in for the platform's metadata service (HTTP): systems, entities, variables, hierarchies, groups and their changelogs, in memory. */
package cern.nxcals.stubs;

import cern.nxcals.stubs.metadata.Router;
import cern.nxcals.stubs.metadata.Routes;
import cern.nxcals.stubs.metadata.Store;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * Answers the paths the metadata clients call on localhost:{@code metadata.port}, from objects kept in memory.
 * The systems are read at start from {@code metadata.systems} (a JSON array in the classpath).
 */
@Slf4j
public class MetadataStandIn implements StandIn {
    @Override
    public AutoCloseable start(Properties settings) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        Store store = new Store(mapper);
        try (InputStream in = MetadataStandIn.class.getResourceAsStream("/" + settings.getProperty("metadata.systems"))) {
            for (JsonNode system : mapper.readTree(in)) {
                store.insert("systems", (ObjectNode) system);
            }
        }
        Router router = new Router(mapper);
        Routes.ALL.forEach(routes -> routes.register(router, store));
        int port = Integer.parseInt(settings.getProperty("metadata.port"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        server.createContext("/", router);
        server.start();
        log.info("Metadata stand-in on http://localhost:{} with systems {}", port, store.all("systems").stream()
                .map(system -> system.get("name").asText()).toArray());
        return () -> server.stop(0);
    }
}
