/* Stand-in for the metadata service's entity resources: where the data of a query lies (HDFS folders under a local data folder, HBase table names). */
package cern.nxcals.stubs.metadata;

import cern.nxcals.stubs.Servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static cern.nxcals.stubs.metadata.Store.ID;

/**
 * Answers a query's criteria (system name, time window, variable names or entity key values) with one
 * resource per entity history that overlaps the window (and, for variables, the config's validity): the
 * history with its entity, the overlapping part of the window, and where the data lies: the folder
 * {@code <metadata.data.dir>/<system id>/<partition id>/<schema id>} and the HBase table
 * {@code <partition id>_<schema id>} in the namespace named after the system. Validity ends are exclusive,
 * window ends inclusive.
 */
public class EntityResourceRoutes implements Routes {

    @Override
    public void register(Router router, Store store) {
        Path dataDir = Paths.get(Servers.settings().getProperty("metadata.data.dir")).toAbsolutePath();
        router.add("POST", "/resources/findBy", request -> findBy(store, dataDir, request.object()));
    }

    private static List<ObjectNode> findBy(Store store, Path dataDir, ObjectNode criteria) {
        String systemName = Store.required(criteria, "systemName");
        ObjectNode system = store.all("systems").stream().filter(s -> s.path("name").asText().equals(systemName))
                .findFirst().orElseThrow(() -> ApiException.badRequest("Unknown system " + systemName));
        long systemId = system.get(ID).asLong();
        Instant[] window = { instant(criteria.at("/timeWindow/startTime")), instant(criteria.at("/timeWindow/endTime")) };
        List<ObjectNode> resources = new ArrayList<>();
        for (JsonNode name : criteria.path("variables")) {
            for (ObjectNode variable : store.all(VariableRoutes.TABLE)) {
                if (variable.at("/systemSpec/id").asLong() != systemId || !variable.path("variableName").equals(name)) {
                    continue;
                }
                for (JsonNode config : variable.path("configs")) {
                    Instant[] part = intersect(window, config);
                    store.get(EntityRoutes.TABLE, config.path("entityId").asLong()).filter(entity -> part != null)
                            .ifPresent(entity -> add(store, dataDir, resources, entity, part, name, config));
                }
            }
        }
        for (JsonNode keys : criteria.path("entities")) {
            store.all(EntityRoutes.TABLE).stream().filter(entity -> entity.at("/systemSpec/id").asLong() == systemId
                            && Store.sameJson(entity.get("entityKeyValues"), keys)).findFirst()
                    .ifPresent(entity -> add(store, dataDir, resources, entity, window, null, null));
        }
        return resources;
    }

    private static void add(Store store, Path dataDir, List<ObjectNode> resources, ObjectNode entity, Instant[] window,
            JsonNode variableName, JsonNode config) {
        ObjectNode entityView = EntityRoutes.view(store, entity, null);
        JsonNode histories = entityView.remove("entityHistory");
        for (JsonNode history : histories) {
            Instant[] part = intersect(window, history);
            if (part == null) {
                continue;
            }
            ObjectNode resource = store.newObject();
            ObjectNode entityHistory = resource.putObject("entityHistory").setAll((ObjectNode) history);
            entityHistory.set("entity", entityView);
            resource.putObject("timeWindow").put("startTime", text(part[0])).put("endTime", text(part[1]));
            String partition = history.at("/partition/id").asText();
            String schema = history.at("/entitySchema/id").asText();
            ObjectNode where = resource.putObject("resource");
            where.putArray("hdfsPaths").add(dataDir.resolve(Paths.get(entity.at("/systemSpec/id").asText(), partition,
                    schema)).toUri().toString());
            where.put("hbaseNamespace", entity.at("/systemSpec/name").asText().toLowerCase(Locale.ROOT));
            where.putArray("hbaseTableNames").add(partition + "_" + schema);
            resource.set("variableName", variableName);
            resource.set("variableConfig", config);
            resources.add(resource);
        }
    }

    /**
     * The part of the window (inclusive ends, null: open) within the validity of a history or config
     * (end exclusive), or null when they do not overlap.
     */
    private static Instant[] intersect(Instant[] window, JsonNode validity) {
        Instant from = instant(validity.path("validFromStamp"));
        Instant to = instant(validity.path("validToStamp"));
        Instant start = from == null || (window[0] != null && window[0].isAfter(from)) ? window[0] : from;
        Instant end = to == null || (window[1] != null && window[1].isBefore(to)) ? window[1] : to.minusNanos(1);
        return start != null && end != null && start.isAfter(end) ? null : new Instant[] { start, end };
    }

    private static Instant instant(JsonNode text) {
        return text.isTextual() ? Instant.parse(text.asText()) : null;
    }

    private static String text(Instant instant) {
        return instant == null ? null : instant.toString();
    }
}
