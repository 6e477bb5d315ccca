/* Stand-in for the metadata service's database: tables of JSON objects kept in memory. */
package cern.nxcals.stubs.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Named tables of JSON objects by id. Ids come from one sequence; each insert or update stamps a record version,
 * and an update that carries a version other than the stored one is a conflict (someone changed the object
 * since it was read). Fields whose names start with {@code _} are the store's own (links to other objects):
 * they are kept across updates and left out of what clients see. Changelog entries get their own id and a
 * change time that never repeats.
 */
public final class Store {
    /**
     * The id and version of an object that was never stored.
     */
    public static final long NONE = Long.MIN_VALUE;
    public static final String ID = "id";
    public static final String REC_VERSION = "recVersion";

    private final ObjectMapper mapper;
    private final Rsql rsql;
    private final AtomicLong ids = new AtomicLong();
    private final Map<String, Map<Long, ObjectNode>> tables = new HashMap<>();
    private Instant lastChange = Instant.EPOCH;

    public Store(ObjectMapper mapper) {
        this.mapper = mapper;
        this.rsql = new Rsql(mapper);
    }

    public ObjectMapper mapper() {
        return mapper;
    }

    public ObjectNode newObject() {
        return mapper.createObjectNode();
    }

    public Collection<ObjectNode> all(String table) {
        return table(table).values();
    }

    /**
     * What clients see of the objects of a table (made by view) that satisfy an RSQL condition.
     */
    public List<ObjectNode> find(String table, String condition, Function<ObjectNode, ObjectNode> view) {
        Predicate<JsonNode> test = rsql.parse(condition);
        return all(table).stream().map(view).filter(test).collect(Collectors.toList());
    }

    public List<ObjectNode> find(String table, String condition) {
        return find(table, condition, Store::view);
    }

    /**
     * A copy of a stored object without the store's own fields.
     */
    public static ObjectNode view(ObjectNode stored) {
        ObjectNode view = stored.deepCopy();
        stored.fieldNames().forEachRemaining(name -> {
            if (name.startsWith("_")) {
                view.remove(name);
            }
        });
        return view;
    }

    /**
     * Gives the object every named field, null where it had none.
     */
    public static ObjectNode shape(ObjectNode object, String... fields) {
        for (String field : fields) {
            if (!object.hasNonNull(field)) {
                object.putNull(field);
            }
        }
        return object;
    }

    /**
     * The stored system that a systemSpec refers to by id; an unknown one is a bad request.
     */
    public ObjectNode system(JsonNode systemSpec) {
        long id = systemSpec == null ? NONE : systemSpec.path(ID).asLong(NONE);
        return get("systems", id).orElseThrow(() -> ApiException.badRequest("Unknown system " + (id == NONE ? systemSpec : id))).deepCopy();
    }

    /**
     * Equal JSON, with numbers compared by value (3 equals 3.0).
     */
    public static boolean sameJson(JsonNode left, JsonNode right) {
        return left.equals((a, b) -> a.isNumber() && b.isNumber() ? a.decimalValue().compareTo(b.decimalValue())
                : a.equals(b) ? 0 : 1, right);
    }

    /**
     * The text of a required field; a missing or blank one is a bad request.
     */
    public static String required(JsonNode object, String field) {
        String text = object.path(field).asText("");
        if (object.path(field).isNull() || text.isBlank()) {
            throw ApiException.badRequest("Missing " + field + " in " + object);
        }
        return text;
    }

    public Optional<ObjectNode> get(String table, long id) {
        return Optional.ofNullable(table(table).get(id));
    }

    public ObjectNode require(String table, long id) {
        return get(table, id).orElseThrow(() -> ApiException.notFound(table, id));
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    /**
     * Stores a new object under a new id, with its first version.
     */
    public ObjectNode insert(String table, ObjectNode object) {
        long id = newId();
        object.put(ID, id);
        object.put(REC_VERSION, 0L);
        table(table).put(id, object);
        return object;
    }

    /**
     * Replaces a stored object (found by the id it carries) and bumps its version.
     */
    public ObjectNode update(String table, ObjectNode object) {
        long id = object.path(ID).asLong(NONE);
        ObjectNode stored = require(table, id);
        checkVersion(table, stored, object);
        stored.fields().forEachRemaining(field -> {
            if (field.getKey().startsWith("_")) {
                object.set(field.getKey(), field.getValue());
            }
        });
        object.put(REC_VERSION, stored.path(REC_VERSION).asLong() + 1);
        table(table).put(id, object);
        return object;
    }

    /**
     * An update must carry the version it read (or none); another one means the object changed since.
     */
    public static void checkVersion(String table, ObjectNode stored, JsonNode object) {
        long version = object.path(REC_VERSION).asLong(NONE);
        long storedVersion = stored.path(REC_VERSION).asLong();
        if (version != NONE && version != storedVersion) {
            throw ApiException.conflict(table + " " + stored.path(ID) + " was changed meanwhile: version " + version
                    + " sent, " + storedVersion + " stored");
        }
    }

    public ObjectNode delete(String table, long id) {
        ObjectNode removed = table(table).remove(id);
        if (removed == null) {
            throw ApiException.notFound(table, id);
        }
        return removed;
    }

    /**
     * Appends a changelog entry of the given operation, stamped with the time of the change; the caller fills
     * in the old and new values.
     */
    public ObjectNode changelog(String table, String opType) {
        ObjectNode entry = newObject();
        long id = newId();
        entry.put(ID, id);
        entry.put("createTimeUtc", now().toString());
        entry.put("opType", opType);
        entry.put("clientInfo", "metadata stand-in");
        table(table).put(id, entry);
        return entry;
    }

    private Instant now() {
        Instant now = Instant.now();
        lastChange = now.isAfter(lastChange) ? now : lastChange.plusNanos(1000);
        return lastChange;
    }

    private Map<Long, ObjectNode> table(String name) {
        return tables.computeIfAbsent(name, key -> new LinkedHashMap<>());
    }
}
