/* Stand-in for the metadata service's hierarchies: a tree of nodes per system holding variables and entities. */
package cern.nxcals.stubs.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import static cern.nxcals.stubs.metadata.Store.ID;
import static cern.nxcals.stubs.metadata.Store.NONE;

/**
 * Hierarchy nodes, each under a parent of its system or at the top, with a node path made of the names from the
 * top down ({@code /a/b}), unique in the system. Node changes are logged in the hierarchy changelog, variables
 * joining or leaving a node in the hierarchy-variables changelog. Only a node without children can be deleted.
 */
public class HierarchyRoutes implements Routes {
    public static final String TABLE = "hierarchies";
    static final String CHANGELOGS = "hierarchyChangelogs";
    static final String VARIABLE_CHANGELOGS = "hierarchyVariablesChangelogs";
    private static final String PARENT = "_parentId";
    private static final String VARIABLES = "_variableIds";
    private static final String ENTITIES = "_entityIds";
    private static final String PATH = "nodePath";

    @Override
    public void register(Router router, Store store) {
        router.add("POST", "/hierarchies/findAll", request -> store.find(TABLE, request.body(), node -> view(store, node)))
                .add("POST", "/hierarchies", request -> save(store, request.object(), true))
                .add("PUT", "/hierarchies", request -> save(store, request.object(), false))
                .add("DELETE", "/hierarchies/{id}", request -> deleteLeaf(store, request.id()))
                .add("POST", "/hierarchies/{id}/variables", request -> members(store, request.id(), VARIABLES, VariableRoutes.TABLE))
                .add("PUT", "/hierarchies/{id}/variables-ids", request -> link(store, request, VARIABLES, VariableRoutes.TABLE, 0))
                .add("POST", "/hierarchies/{id}/variables-ids", request -> link(store, request, VARIABLES, VariableRoutes.TABLE, 1))
                .add("DELETE", "/hierarchies/{id}/variables-ids", request -> link(store, request, VARIABLES, VariableRoutes.TABLE, -1))
                .add("POST", "/hierarchies/{id}/entities", request -> members(store, request.id(), ENTITIES, EntityRoutes.TABLE))
                .add("PUT", "/hierarchies/{id}/entities-ids", request -> link(store, request, ENTITIES, EntityRoutes.TABLE, 0))
                .add("POST", "/hierarchies/{id}/entities-ids", request -> link(store, request, ENTITIES, EntityRoutes.TABLE, 1))
                .add("DELETE", "/hierarchies/{id}/entities-ids", request -> link(store, request, ENTITIES, EntityRoutes.TABLE, -1))
                .add("GET", "/hierarchies/variables/{id}", request -> store.all(TABLE).stream()
                        .filter(node -> ids(node, VARIABLES).contains(request.id())).map(node -> view(store, node))
                        .collect(Collectors.toList()))
                .add("POST", "/hierarchies/findAllChangelogs", request -> store.find(CHANGELOGS, request.body()))
                .add("POST", "/hierarchyVariables/findAllChangelogs", request -> store.find(VARIABLE_CHANGELOGS, request.body()));
    }

    /**
     * Takes a variable out of every node that holds it.
     */
    static void removeVariable(Store store, long variableId) {
        for (ObjectNode node : store.all(TABLE)) {
            Set<Long> ids = ids(node, VARIABLES);
            if (ids.remove(variableId)) {
                setIds(node, VARIABLES, ids);
                logVariable(store, node, variableId, "DELETE");
            }
        }
    }

    private static ObjectNode view(Store store, ObjectNode node) {
        ObjectNode view = Store.view(node);
        view.set("parent", node.get(PARENT).isNull() ? null : view(store, store.require(TABLE, node.get(PARENT).asLong())));
        return view;
    }

    /**
     * Creates a node or changes one (its name, description and parent); the node paths below a changed node
     * follow it.
     */
    private ObjectNode save(Store store, ObjectNode hierarchy, boolean create) {
        ObjectNode old = create ? null : store.require(TABLE, hierarchy.path(ID).asLong(NONE));
        if (old != null) {
            Store.checkVersion(TABLE, old, hierarchy);
        }
        String name = Store.required(hierarchy, "name");
        if (name.contains("/")) {
            throw ApiException.badRequest("A hierarchy name cannot hold '/': " + name);
        }
        ObjectNode system = old == null ? store.system(hierarchy.get("systemSpec")) : (ObjectNode) old.get("systemSpec");
        JsonNode parentId = hierarchy.path("parent").path(ID);
        ObjectNode parent = parentId.isMissingNode() ? null : store.get(TABLE, parentId.asLong())
                .orElseThrow(() -> ApiException.badRequest("Unknown parent " + parentId));
        if (parent != null && parent.at("/systemSpec/id").asLong() != system.get(ID).asLong()) {
            throw ApiException.badRequest("The parent of a hierarchy must be of its system");
        }
        String path = (parent == null ? "" : parent.get(PATH).asText()) + "/" + name;
        String oldPath = old == null ? null : old.get(PATH).asText();
        if (oldPath != null && (path + "/").startsWith(oldPath + "/") && !path.equals(oldPath)) {
            throw ApiException.badRequest("A hierarchy cannot move under itself: " + path);
        }
        for (ObjectNode other : store.all(TABLE)) {
            if (other != old && other.get(PATH).asText().equals(path) && other.at("/systemSpec/id").equals(system.get(ID))) {
                throw ApiException.conflict("Hierarchy " + path + " exists already");
            }
        }
        ObjectNode node = store.newObject();
        node.set("name", hierarchy.get("name"));
        node.set("description", hierarchy.get("description"));
        node.put(PATH, path);
        node.set("systemSpec", system);
        node.put(PARENT, parent == null ? null : parent.get(ID).asLong());
        if (old == null) {
            node.putArray(VARIABLES);
            node.putArray(ENTITIES);
            store.insert(TABLE, node);
        } else {
            node.put(ID, old.get(ID).asLong());
            store.update(TABLE, node);
            for (ObjectNode below : store.all(TABLE)) {
                if (below.get(PATH).asText().startsWith(oldPath + "/") && below.at("/systemSpec/id").equals(system.get(ID))) {
                    below.put(PATH, path + below.get(PATH).asText().substring(oldPath.length()));
                }
            }
        }
        log(store, old == null ? "INSERT" : "UPDATE", old, node);
        return view(store, node);
    }

    private Object deleteLeaf(Store store, long id) {
        ObjectNode node = store.require(TABLE, id);
        if (store.all(TABLE).stream().anyMatch(other -> other.get(PARENT).asLong(NONE) == id)) {
            throw ApiException.conflict("Hierarchy " + node.get(PATH).asText() + " has children");
        }
        ids(node, VARIABLES).forEach(variableId -> logVariable(store, node, variableId, "DELETE"));
        store.delete(TABLE, id);
        log(store, "DELETE", node, null);
        return null;
    }

    private List<ObjectNode> members(Store store, long id, String field, String table) {
        return ids(store.require(TABLE, id), field).stream().map(member -> store.get(table, member)).flatMap(Optional::stream)
                .map(member -> table.equals(EntityRoutes.TABLE) ? EntityRoutes.view(store, member, null) : Store.view(member))
                .collect(Collectors.toList());
    }

    /**
     * Sets (0), adds (1) or removes (-1) the variables or entities of a node.
     */
    private Object link(Store store, Request request, String field, String table, int how) throws Exception {
        ObjectNode node = store.require(TABLE, request.id());
        List<Long> given = request.ids();
        given.forEach(id -> store.get(table, id).orElseThrow(() -> ApiException.badRequest("Unknown " + table + " " + id)));
        Set<Long> before = ids(node, field);
        Set<Long> after = new LinkedHashSet<>(how == 0 ? given : before);
        if (how > 0) {
            after.addAll(given);
        } else if (how < 0) {
            after.removeAll(given);
        }
        setIds(node, field, after);
        if (field.equals(VARIABLES)) {
            after.stream().filter(id -> !before.contains(id)).forEach(id -> logVariable(store, node, id, "INSERT"));
            before.stream().filter(id -> !after.contains(id)).forEach(id -> logVariable(store, node, id, "DELETE"));
        }
        return null;
    }

    private static Set<Long> ids(ObjectNode node, String field) {
        Set<Long> ids = new LinkedHashSet<>();
        node.get(field).forEach(id -> ids.add(id.asLong()));
        return ids;
    }

    private static void setIds(ObjectNode node, String field, Set<Long> ids) {
        ArrayNode array = node.putArray(field);
        ids.forEach(array::add);
    }

    private static void log(Store store, String opType, JsonNode old, JsonNode now) {
        ObjectNode entry = store.changelog(CHANGELOGS, opType);
        entry.put("hierarchyId", (now == null ? old : now).get(ID).asLong());
        entry.set("oldHierarchyName", old == null ? null : old.get("name"));
        entry.set("newHierarchyName", now == null ? null : now.get("name"));
        entry.set("oldParentId", old == null ? null : old.get(PARENT));
        entry.set("newParentId", now == null ? null : now.get(PARENT));
        entry.set("oldSystemId", old == null ? null : old.at("/systemSpec/id"));
        entry.set("newSystemId", now == null ? null : now.at("/systemSpec/id"));
    }

    private static void logVariable(Store store, ObjectNode node, long variableId, String opType) {
        boolean joins = opType.equals("INSERT");
        ObjectNode entry = store.changelog(VARIABLE_CHANGELOGS, opType);
        entry.set("oldVariableId", joins ? null : entry.numberNode(variableId));
        entry.set("newVariableId", joins ? entry.numberNode(variableId) : null);
        entry.set("oldHierarchyId", joins ? null : node.get(ID));
        entry.set("newHierarchyId", joins ? node.get(ID) : null);
        entry.set("oldSystemId", joins ? null : node.at("/systemSpec/id"));
        entry.set("newSystemId", joins ? node.at("/systemSpec/id") : null);
    }
}
