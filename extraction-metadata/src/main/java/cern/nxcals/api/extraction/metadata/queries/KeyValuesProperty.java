/*
 * Builds an equality condition whose compared value is JSON text. toJson reorders the map by the
 * system's key definition before writing it, and eq wraps that text as the single value.
 */
package cern.nxcals.api.extraction.metadata.queries;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.common.utils.GlobalObjectMapperProvider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;
import com.github.rutledgepaulv.qbuilders.delegates.virtual.PropertyDelegate;
import com.github.rutledgepaulv.qbuilders.operators.ComparisonOperator;
import com.github.rutledgepaulv.qbuilders.structures.FieldPath;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Key values of a system, compared as a whole: eq sends the map as JSON text, its keys in the order
 * of the system's key definition (the fields of the Avro record schema), so equal maps give equal
 * text.
 */
public class KeyValuesProperty<T extends QBuilder<T>> extends PropertyDelegate<T> {

    public KeyValuesProperty(FieldPath field, T canonical) {
        super(field, canonical);
    }

    public Condition<T> eq(SystemSpec system, Map<String, ?> keyValues) {
        return condition(getField(), ComparisonOperator.EQ, Collections.singletonList(toJson(system, keyValues)));
    }

    private static String toJson(SystemSpec system, Map<String, ?> keyValues) {
        // ordered keeps insertion order. rest starts out sorted by key and loses each key once it
        // is placed; a null key would make the TreeMap throw NullPointerException.
        Map<String, Object> ordered = new LinkedHashMap<>();
        Map<String, Object> rest = new TreeMap<>(keyValues);
        try {
            // If the definition has no fields array, path returns a missing node that iterates as
            // empty, so every key goes to the sorted tail.
            JsonNode fields = GlobalObjectMapperProvider.get().readTree(system.getEntityKeyDefinitions()).path("fields");
            for (JsonNode field : fields) {
                String name = field.path("name").asText();
                if (rest.containsKey(name)) {
                    ordered.put(name, rest.remove(name));
                }
            }
            // Keys not named in the definition go last, in key order. For example, fields [b, a]
            // and the map {c:3, a:1, b:2} give {"b":2,"a":1,"c":3}.
            ordered.putAll(rest);
            return GlobalObjectMapperProvider.get().writeValueAsString(ordered);
        } catch (JsonProcessingException e) {
            // A definition that cannot be parsed, or values that cannot be written, surface as
            // IllegalArgumentException with the cause kept.
            throw new IllegalArgumentException("Cannot write key values " + keyValues + " of system " + system.getName(), e);
        }
    }
}
