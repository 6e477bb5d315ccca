/* Stand-in for the metadata service's entities: find or create an entity with its partition, schema and history. */
package cern.nxcals.stubs.metadata;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import static cern.nxcals.stubs.metadata.Store.ID;
import static cern.nxcals.stubs.metadata.Store.NONE;
import static cern.nxcals.stubs.metadata.Store.REC_VERSION;

/**
 * Entities of a system, unique by their entity key values in the system. An entity's history says which
 * partition and schema its records had from when to when; partitions are found by their system and partition
 * key values, schemas by their JSON, and both are made on first use. Creating and changing an entity is logged
 * in the entity changelog.
 */
public class EntityRoutes implements Routes {
    public static final String TABLE = "entities";
    public static final String HISTORIES = "entityHistories";
    public static final String PARTITIONS = "partitions";
    public static final String SCHEMAS = "schemas";
    static final String CHANGELOGS = "entityChangelogs";
    private static final String KEYS = "entityKeyValues";
    private static final String PARTITION = "partition";
    private static final String SCHEMA = "entitySchema";
    private static final String FROM = "validFromStamp";
    private static final String TO = "validToStamp";
    private static final String OWNER = "_entityId";

    @Override
    public void register(Router router, Store store) {
        router.add("POST", "/entities/findAll", request -> store.find(TABLE, request.body(), entity -> view(store, entity, null)))
                .add("PUT", "/entities", request -> update(store, request.objects()))
                .add("POST", "/entities/findOrCreate", request -> findOrCreate(store, request.object()))
                .add("POST", "/entities/findAllChangelogs", request -> store.find(CHANGELOGS, request.body()))
                .add("POST", "/schemas/findAll", request -> store.find(SCHEMAS, request.body()));
    }

    /**
     * What clients see of an entity: its histories newest first (the given one first, with its partition as
     * the entity's).
     */
    public static ObjectNode view(Store store, ObjectNode entity, ObjectNode first) {
        ObjectNode view = Store.view(entity);
        ArrayNode histories = view.putArray("entityHistory");
        if (first != null) {
            histories.add(Store.view(first));
            view.set(PARTITION, first.get(PARTITION));
        }
        histories(store, entity).stream().filter(history -> history != first).map(Store::view).forEach(histories::add);
        return view;
    }

    private List<ObjectNode> update(Store store, List<ObjectNode> entities) {
        for (ObjectNode entity : entities) {
            ObjectNode stored = store.require(TABLE, entity.path(ID).asLong(NONE));
            Store.checkVersion(TABLE, stored, entity);
            if (!entity.path(KEYS).isObject()) {
                throw ApiException.badRequest("Missing " + KEYS + " in " + entity);
            }
            ObjectNode holder = find(store, stored.get("systemSpec"), entity.get(KEYS));
            if (holder != null && holder != stored || entities.stream().filter(other -> other != entity)
                    .anyMatch(other -> Store.sameJson(other.get(KEYS), entity.get(KEYS)))) {
                throw ApiException.conflict("An entity with " + entity.get(KEYS) + " exists already");
            }
        }
        List<ObjectNode> updated = new ArrayList<>();
        for (ObjectNode entity : entities) {
            ObjectNode stored = store.require(TABLE, entity.get(ID).asLong());
            ObjectNode old = stored.deepCopy();
            stored.set(KEYS, entity.get(KEYS));
            stored.put(REC_VERSION, stored.get(REC_VERSION).asLong() + 1);
            log(store, "UPDATE", old, stored);
            updated.add(view(store, stored, null));
        }
        return updated;
    }

    /**
     * The entity (by key values or by id) with the history valid at the record time first, made as needed.
     */
    private ObjectNode findOrCreate(Store store, ObjectNode request) throws JsonProcessingException {
        ObjectNode system = store.get("systems", request.path("systemId").asLong(NONE))
                .orElseThrow(() -> ApiException.badRequest("Unknown system " + request.get("systemId")));
        if (!request.path("recordTimestamp").canConvertToLong()) {
            throw ApiException.badRequest("Missing recordTimestamp in " + request);
        }
        Instant time = Instant.ofEpochSecond(0, request.get("recordTimestamp").asLong());
        ObjectNode schema = schema(store, Store.required(request, "schema"));
        ObjectNode entity;
        ObjectNode partition;
        if (request.hasNonNull("entityId")) {
            entity = store.require(TABLE, request.get("entityId").asLong());
            partition = store.require(PARTITIONS, request.path("partitionId").asLong(NONE));
        } else {
            if (!request.path(KEYS).isObject() || !request.path("partitionKeyValues").isObject()) {
                throw ApiException.badRequest("Missing entity or partition key values in " + request);
            }
            partition = partition(store, system, request.get("partitionKeyValues"));
            entity = find(store, system, request.get(KEYS));
            if (entity == null) {
                ObjectNode created = store.newObject();
                created.set(KEYS, request.get(KEYS));
                created.set("systemSpec", system);
                created.set(PARTITION, partition);
                entity = store.insert(TABLE, created);
                log(store, "INSERT", null, entity);
                return view(store, entity, addHistory(store, entity, partition, schema, time, null));
            }
        }
        return view(store, entity, history(store, entity, partition, schema, time));
    }

    /**
     * The history of the entity for a record at the given time: the latest one if the time is not before it
     * (a new one from that time if the partition or schema changed), else the one valid then, else a new one
     * up to the next.
     */
    private static ObjectNode history(Store store, ObjectNode entity, ObjectNode partition, ObjectNode schema, Instant time) {
        List<ObjectNode> histories = histories(store, entity);
        ObjectNode latest = histories.get(0);
        if (!time.isBefore(from(latest))) {
            if (latest.at("/partition/id").asLong() == partition.get(ID).asLong()
                    && latest.at("/entitySchema/id").asLong() == schema.get(ID).asLong()) {
                return latest;
            }
            latest.put(TO, time.toString());
            if (latest.at("/partition/id").asLong() != partition.get(ID).asLong()) {
                ObjectNode old = entity.deepCopy();
                entity.set(PARTITION, partition);
                entity.put(REC_VERSION, entity.get(REC_VERSION).asLong() + 1);
                log(store, "UPDATE", old, entity);
            }
            return addHistory(store, entity, partition, schema, time, null);
        }
        ObjectNode next = latest;
        for (ObjectNode history : histories) {
            if (!time.isBefore(from(history))) {
                boolean open = history.get(TO).isNull() || time.isBefore(Instant.parse(history.get(TO).asText()));
                return open ? history : addHistory(store, entity, partition, schema, time, from(next));
            }
            next = history;
        }
        return addHistory(store, entity, partition, schema, time, from(next));
    }

    private static ObjectNode addHistory(Store store, ObjectNode entity, ObjectNode partition, ObjectNode schema,
            Instant from, Instant to) {
        ObjectNode history = store.newObject();
        history.put(OWNER, entity.get(ID).asLong());
        history.set(PARTITION, partition);
        history.set(SCHEMA, schema);
        history.put(FROM, from.toString());
        history.put(TO, to == null ? null : to.toString());
        return store.insert(HISTORIES, history);
    }

    private static List<ObjectNode> histories(Store store, ObjectNode entity) {
        long id = entity.get(ID).asLong();
        return store.all(HISTORIES).stream().filter(history -> history.get(OWNER).asLong() == id)
                .sorted(Comparator.comparing(EntityRoutes::from).reversed()).collect(Collectors.toList());
    }

    private static Instant from(ObjectNode history) {
        return Instant.parse(history.get(FROM).asText());
    }

    private static ObjectNode find(Store store, JsonNode system, JsonNode keys) {
        return store.all(TABLE).stream().filter(entity -> entity.at("/systemSpec/id").asLong() == system.get(ID).asLong()
                && Store.sameJson(entity.get(KEYS), keys)).findFirst().orElse(null);
    }

    private static ObjectNode partition(Store store, ObjectNode system, JsonNode keys) {
        for (ObjectNode partition : store.all(PARTITIONS)) {
            if (partition.at("/systemSpec/id").asLong() == system.get(ID).asLong() && Store.sameJson(partition.get("keyValues"), keys)) {
                return partition;
            }
        }
        ObjectNode partition = store.newObject();
        partition.set("keyValues", keys);
        partition.set("systemSpec", system);
        partition.putObject("properties").put("updatable", false);
        return store.insert(PARTITIONS, partition);
    }

    private static ObjectNode schema(Store store, String text) throws JsonProcessingException {
        JsonNode json = store.mapper().readTree(text);
        for (ObjectNode schema : store.all(SCHEMAS)) {
            if (Store.sameJson(store.mapper().readTree(schema.get("schemaJson").asText()), json)) {
                return schema;
            }
        }
        return store.insert(SCHEMAS, store.newObject().put("schemaJson", text));
    }

    private static void log(Store store, String opType, JsonNode old, JsonNode now) {
        ObjectNode entry = store.changelog(CHANGELOGS, opType);
        entry.put("entityId", now.get(ID).asLong());
        entry.set("oldEntityKeyValues", old == null ? null : old.get(KEYS));
        entry.set("newEntityKeyValues", now.get(KEYS));
        entry.set("oldSystemId", old == null ? null : old.at("/systemSpec/id"));
        entry.set("newSystemId", now.at("/systemSpec/id"));
        entry.set("oldPartitionId", old == null ? null : old.at("/partition/id"));
        entry.set("newPartitionId", now.at("/partition/id"));
    }
}
