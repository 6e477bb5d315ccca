/* Stand-in for the metadata service's variables: create, update, delete and find, with their changelogs. */
package cern.nxcals.stubs.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static cern.nxcals.stubs.metadata.Store.ID;
import static cern.nxcals.stubs.metadata.Store.NONE;
import static cern.nxcals.stubs.metadata.Store.REC_VERSION;

/**
 * Variables of a system, unique by name in their system (ignoring case). Each change of a variable is logged
 * in its changelog, each change of one of its configs in the config changelog. A deleted variable leaves the
 * hierarchies and groups that held it.
 */
public class VariableRoutes implements Routes {
    public static final String TABLE = "variables";
    static final String CHANGELOGS = "variableChangelogs";
    static final String CONFIG_CHANGELOGS = "variableConfigChangelogs";
    private static final String NAME = "variableName";
    private static final String CONFIGS = "configs";

    @Override
    public void register(Router router, Store store) {
        router.add("POST", "/variables/findAll", request -> store.find(TABLE, request.body()))
                .add("POST", "/variables", request -> create(store, List.of(request.object())).get(0))
                .add("PUT", "/variables", request -> update(store, List.of(request.object())).get(0))
                .add("POST", "/variables/createAll", request -> create(store, request.objects()))
                .add("PUT", "/variables/updateAll", request -> update(store, request.objects()))
                .add("DELETE", "/variables/{id}", request -> delete(store, List.of(request.id())))
                .add("POST", "/variables/deleteAll", request -> delete(store, request.ids()))
                .add("POST", "/variables/findAllChangelogs", request -> store.find(CHANGELOGS, request.body()))
                .add("POST", "/variableConfigs/findAllChangelogs", request -> store.find(CONFIG_CHANGELOGS, request.body()));
    }

    private List<ObjectNode> create(Store store, List<ObjectNode> variables) {
        variables.forEach(variable -> variable.put(ID, NONE));
        check(store, variables);
        List<ObjectNode> created = new ArrayList<>();
        for (ObjectNode variable : variables) {
            ObjectNode stored = store.insert(TABLE, variable);
            saveConfigs(store, stored, store.newObject().putArray(CONFIGS));
            log(store, "INSERT", null, stored);
            created.add(Store.view(stored));
        }
        return created;
    }

    private List<ObjectNode> update(Store store, List<ObjectNode> variables) {
        for (ObjectNode variable : variables) {
            Store.checkVersion(TABLE, store.require(TABLE, variable.path(ID).asLong(NONE)), variable);
        }
        check(store, variables);
        List<ObjectNode> updated = new ArrayList<>();
        for (ObjectNode variable : variables) {
            ObjectNode old = store.require(TABLE, variable.get(ID).asLong()).deepCopy();
            ObjectNode stored = store.update(TABLE, variable);
            saveConfigs(store, stored, (ArrayNode) old.get(CONFIGS));
            log(store, "UPDATE", old, stored);
            updated.add(Store.view(stored));
        }
        return updated;
    }

    private Object delete(Store store, List<Long> ids) {
        ids.forEach(id -> store.require(TABLE, id));
        for (long id : ids) {
            ObjectNode old = store.delete(TABLE, id);
            HierarchyRoutes.removeVariable(store, id);
            GroupRoutes.removeVariable(store, id);
            old.get(CONFIGS).forEach(config -> logConfig(store, "DELETE", old, config, null, null));
            log(store, "DELETE", old, null);
        }
        return null;
    }

    /**
     * Checks the variables to write: a name, a known system, and a name that no other variable of the system
     * has (among the stored ones and the ones written together).
     */
    private void check(Store store, List<ObjectNode> variables) {
        Map<String, Long> taken = new HashMap<>();
        for (ObjectNode variable : variables) {
            ObjectNode system = store.system(variable.get("systemSpec"));
            variable.set("systemSpec", system);
            Store.shape(variable, ID, NAME, "systemSpec", "description", "unit", "declaredType", CONFIGS, REC_VERSION);
            if (!variable.get(CONFIGS).isArray()) {
                variable.putArray(CONFIGS);
            }
            String key = system.get(ID).asLong() + "/" + Store.required(variable, NAME).toLowerCase(Locale.ROOT);
            long id = variable.get(ID).asLong(NONE);
            if (taken.put(key, id) != null) {
                throw ApiException.conflict("Variable name " + variable.get(NAME).asText() + " given twice");
            }
            for (ObjectNode other : store.all(TABLE)) {
                String otherKey = other.at("/systemSpec/id").asLong() + "/" + other.get(NAME).asText().toLowerCase(Locale.ROOT);
                if (otherKey.equals(key) && other.get(ID).asLong() != id) {
                    throw ApiException.conflict("Variable " + variable.get(NAME).asText() + " exists already in system "
                            + system.get("name").asText());
                }
            }
        }
    }

    /**
     * Gives the variable's configs their ids and versions and logs how they differ from the old ones.
     */
    private static void saveConfigs(Store store, ObjectNode variable, ArrayNode oldConfigs) {
        Map<Long, JsonNode> old = new HashMap<>();
        oldConfigs.forEach(config -> old.put(config.get(ID).asLong(), config));
        Set<Long> kept = new HashSet<>();
        for (JsonNode node : variable.get(CONFIGS)) {
            ObjectNode config = Store.shape((ObjectNode) node, ID, "entityId", "fieldName", "validFromStamp", "validToStamp", REC_VERSION);
            JsonNode before = old.get(config.get(ID).asLong(NONE));
            if (before == null) {
                config.put(ID, store.newId());
                config.put(REC_VERSION, 0L);
                logConfig(store, "INSERT", null, null, variable, config);
            } else if (!kept.add(before.get(ID).asLong())) {
                throw ApiException.badRequest("Config " + before.get(ID) + " given twice");
            } else if (!sameConfig(before, config)) {
                config.put(REC_VERSION, before.get(REC_VERSION).asLong() + 1);
                logConfig(store, "UPDATE", variable, before, variable, config);
            }
        }
        old.values().stream().filter(config -> !kept.contains(config.get(ID).asLong()))
                .forEach(config -> logConfig(store, "DELETE", variable, config, null, null));
    }

    private static boolean sameConfig(JsonNode left, JsonNode right) {
        for (String field : new String[] {"entityId", "fieldName", "validFromStamp", "validToStamp"}) {
            if (!Objects.equals(left.path(field).asText(null), right.path(field).asText(null))) {
                return false;
            }
        }
        return true;
    }

    private static void log(Store store, String opType, JsonNode old, JsonNode now) {
        ObjectNode entry = store.changelog(CHANGELOGS, opType);
        entry.put("variableId", (now == null ? old : now).get(ID).asLong());
        for (String field : new String[] {"VariableName", "Description", "Unit", "DeclaredType"}) {
            String name = Character.toLowerCase(field.charAt(0)) + field.substring(1);
            entry.set("old" + field, old == null ? null : old.get(name));
            entry.set("new" + field, now == null ? null : now.get(name));
        }
        entry.set("oldSystemId", old == null ? null : old.at("/systemSpec/id"));
        entry.set("newSystemId", now == null ? null : now.at("/systemSpec/id"));
    }

    private static void logConfig(Store store, String opType, JsonNode oldVariable, JsonNode old, JsonNode newVariable, JsonNode now) {
        ObjectNode entry = store.changelog(CONFIG_CHANGELOGS, opType);
        entry.put("variableConfigId", (now == null ? old : now).get(ID).asLong());
        entry.set("oldVariableId", oldVariable == null ? null : oldVariable.get(ID));
        entry.set("newVariableId", newVariable == null ? null : newVariable.get(ID));
        entry.set("oldEntityId", old == null ? null : old.get("entityId"));
        entry.set("newEntityId", now == null ? null : now.get("entityId"));
        entry.set("oldFieldName", old == null ? null : old.get("fieldName"));
        entry.set("newFieldName", now == null ? null : now.get("fieldName"));
    }
}
