/* Stand-in for the metadata service's groups: named sets of variables and entities, kept under string keys. */
package cern.nxcals.stubs.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import static cern.nxcals.stubs.metadata.Store.ID;
import static cern.nxcals.stubs.metadata.Store.NONE;
import static cern.nxcals.stubs.metadata.Store.REC_VERSION;

/**
 * Groups of a system, unique by name in the system, each holding variable and entity ids per key.
 */
public class GroupRoutes implements Routes {
    public static final String TABLE = "groups";
    private static final String VARIABLES = "_variables";
    private static final String ENTITIES = "_entities";

    @Override
    public void register(Router router, Store store) {
        router.add("POST", "/groups/findAll", request -> store.find(TABLE, request.body()))
                .add("POST", "/groups", request -> save(store, request.object(), true))
                .add("PUT", "/groups", request -> save(store, request.object(), false))
                .add("DELETE", "/groups/{id}", request -> delete(store, request.id()))
                .add("GET", "/groups/{id}/variables", request -> members(store, request.id(), VARIABLES))
                .add("PUT", "/groups/{id}/variables-ids", request -> link(store, request, VARIABLES, 0))
                .add("POST", "/groups/{id}/variables-ids", request -> link(store, request, VARIABLES, 1))
                .add("DELETE", "/groups/{id}/variables-ids", request -> link(store, request, VARIABLES, -1))
                .add("GET", "/groups/{id}/entities", request -> members(store, request.id(), ENTITIES))
                .add("PUT", "/groups/{id}/entities-ids", request -> link(store, request, ENTITIES, 0))
                .add("POST", "/groups/{id}/entities-ids", request -> link(store, request, ENTITIES, 1))
                .add("DELETE", "/groups/{id}/entities-ids", request -> link(store, request, ENTITIES, -1));
    }

    /**
     * Takes a variable out of every group.
     */
    static void removeVariable(Store store, long id) {
        for (ObjectNode group : store.all(TABLE)) {
            ObjectNode keys = store.newObject();
            group.get(VARIABLES).fields().forEachRemaining(key -> {
                ArrayNode kept = keys.arrayNode();
                key.getValue().forEach(member -> {
                    if (member.asLong() != id) {
                        kept.add(member);
                    }
                });
                if (!kept.isEmpty()) {
                    keys.set(key.getKey(), kept);
                }
            });
            group.set(VARIABLES, keys);
        }
    }

    private ObjectNode save(Store store, ObjectNode group, boolean create) {
        ObjectNode old = create ? null : store.require(TABLE, group.path(ID).asLong(NONE));
        if (old != null) {
            Store.checkVersion(TABLE, old, group);
        }
        String name = Store.required(group, "name");
        ObjectNode system = store.system(group.get("systemSpec"));
        for (ObjectNode other : store.all(TABLE)) {
            if (other != old && other.get("name").asText().equals(name) && other.at("/systemSpec/id").equals(system.get(ID))) {
                throw ApiException.conflict("Group " + name + " exists already in system " + system.get("name").asText());
            }
        }
        ObjectNode node = Store.shape(group.deepCopy(), "description", REC_VERSION);
        node.set("systemSpec", system);
        if (old == null) {
            node.putObject(VARIABLES);
            node.putObject(ENTITIES);
            return Store.view(store.insert(TABLE, node));
        }
        return Store.view(store.update(TABLE, node));
    }

    private Object delete(Store store, long id) {
        store.delete(TABLE, id);
        return null;
    }

    private ObjectNode members(Store store, long id, String field) {
        ObjectNode members = store.newObject();
        for (Map.Entry<String, JsonNode> key : iterable(store.require(TABLE, id).get(field).fields())) {
            ArrayNode values = members.putArray(key.getKey());
            for (JsonNode member : key.getValue()) {
                values.add(field.equals(VARIABLES) ? Store.view(store.require(VariableRoutes.TABLE, member.asLong()))
                        : EntityRoutes.view(store, store.require(EntityRoutes.TABLE, member.asLong()), null));
            }
        }
        return members;
    }

    /**
     * Sets (0), adds (1) or removes (-1) the variables or entities of a group, per key.
     */
    private Object link(Store store, Request request, String field, int how) throws Exception {
        ObjectNode group = store.require(TABLE, request.id());
        String table = field.equals(VARIABLES) ? VariableRoutes.TABLE : EntityRoutes.TABLE;
        ObjectNode given = request.object();
        given.forEach(ids -> ids.forEach(id -> store.get(table, id.asLong())
                .orElseThrow(() -> ApiException.badRequest("Unknown " + table + " " + id))));
        ObjectNode keys = how == 0 ? store.newObject() : (ObjectNode) group.get(field);
        for (Map.Entry<String, JsonNode> key : iterable(given.fields())) {
            Set<Long> ids = new LinkedHashSet<>();
            keys.path(key.getKey()).forEach(id -> ids.add(id.asLong()));
            key.getValue().forEach(id -> {
                if (how < 0) {
                    ids.remove(id.asLong());
                } else {
                    ids.add(id.asLong());
                }
            });
            if (ids.isEmpty()) {
                keys.remove(key.getKey());
            } else {
                ids.forEach(keys.putArray(key.getKey())::add);
            }
        }
        group.set(field, keys);
        return null;
    }

    private static <T> Iterable<T> iterable(Iterator<T> iterator) {
        return () -> iterator;
    }
}
