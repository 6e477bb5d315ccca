/*
 * Works out the output columns of an extraction from the matched resources and the query. For a
 * variable search where every variable names a field, all those fields map onto the single
 * NXC_EXTR_VALUE column with one promoted schema. Otherwise, and for entity searches, every
 * non-system field of every entity schema becomes a column, named after the field or after each
 * alias the query gives it. Field names are matched in sanitized form and desanitized for alias
 * lookup and error messages. Incompatible schemas for one field, or for one alias group, raise
 * exceptions.
 */
package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.extraction.data.ExtractionUtils;
import cern.nxcals.api.extraction.data.builders.fluent.QueryData;
import cern.nxcals.api.extraction.data.exceptions.IncompatibleSchemaPromotionException;
import cern.nxcals.common.domain.EntityResource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.avro.Schema;
import org.apache.commons.collections.CollectionUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import static cern.nxcals.api.extraction.data.ExtractionUtils.NULL_SCHEMA;
import static cern.nxcals.api.extraction.data.ExtractionUtils.desanitizeIfNeeded;
import static cern.nxcals.api.extraction.data.ExtractionUtils.getDataTypeFor;
import static cern.nxcals.api.extraction.data.ExtractionUtils.sanitizeIfNeeded;
import static cern.nxcals.common.SystemFields.NXC_EXTR_VALUE;
import static cern.nxcals.common.SystemFields.isSystemField;
import static com.google.common.base.Preconditions.checkArgument;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.mapping;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;
import static org.apache.commons.lang.StringUtils.isEmpty;

@SuppressWarnings("unchecked")
@Slf4j
enum ColumnMapper implements Function<ResourcesAndQuery, List<ColumnMapping>> {

    /**
     * The single, stateless instance.
     */
    DEFAULT_MAPPER;

    @Override
    public List<ColumnMapping> apply(ResourcesAndQuery input) {
        if (input.isVariableSearch()) {
            return getVariableMappings(input);
        } else {
            return getEntityMappings(input);
        }
    }

    private List<ColumnMapping> getVariableMappings(ResourcesAndQuery input) {
        // Groups resources by sanitized field name, using an empty Optional when a variable covers
        // a whole entity, and collects each field's schemas; for example, two variables on field a
        // and one on field b give keys a and b.
        Map<Optional<String>, Set<Schema>> variableFieldSchemas = input.getResources().stream()
                .collect(groupingBy(this::optionalFieldName, // get variable field name
                        mapping(this::getFieldSchema, toSet()))); // and the field's schema
        // Must come before the isFieldBound test: a mix of present and empty keys fails here, so
        // afterwards the keys are either all present or all empty.
        checkVariableFieldAssignments(variableFieldSchemas.keySet());
        // With no resources the key set is empty and allMatch is true, so this branch is taken.
        boolean isFieldBound = variableFieldSchemas.keySet().stream().allMatch(Optional::isPresent);
        if (isFieldBound) {
            Map<String, Set<Schema>> fieldSchemas = variableFieldSchemas.entrySet().stream()
                    .filter(e -> e.getKey().isPresent())
                    .collect(toMap(e -> e.getKey().get(), Map.Entry::getValue));
            // One schema is promoted across every variable's field, because all of them land in
            // the same value column; fields that cannot be promoted together fail here, and the
            // error names the value column, not either field.
            Schema schema = getPromotedSchemaFor(NXC_EXTR_VALUE.getValue(),
                    fieldSchemas.values().stream().flatMap(Set::stream).collect(toSet()));
            // Each field gets a mapping aliased to the value column name; query aliases play no
            // part here.
            return fieldSchemas.entrySet().stream()
                    .flatMap(e -> toColumnMapping(getFieldFrom(e), schema, singletonList(NXC_EXTR_VALUE.getValue())).stream())
                    .collect(toList());
        } else {
            // All keys are empty, meaning whole-entity variables, which are mapped like an entity
            // search.
            return getEntityMappings(input);
        }
    }

    private String getFieldFrom(Map.Entry<String, Set<Schema>> e) {
        Set<Schema> schemas = e.getValue();
        // A field whose only schema is NULL_SCHEMA, as getFieldSchema returns for a field absent
        // from the entity, gets a null field name; see ColumnMapping.toColumn.
        return (schemas.size() == 1) && schemas.contains(NULL_SCHEMA) ? null : e.getKey();
    }

    private List<ColumnMapping> getEntityMappings(ResourcesAndQuery input) {
        // Distinct schemas only, so a schema shared by many resources is scanned once.
        Set<Schema> schemas = input.getResources().stream()
                .map(r -> r.getEntityHistory().getEntitySchema().getSchema()).collect(toSet());

        Map<String, Set<Schema>> fieldSchemas = new HashMap<>();
        for (Schema schema : schemas) {
            for (Schema.Field field : schema.getFields()) {
                String fieldName = field.name();
                // System fields get no mapping from this method.
                if (isSystemField(fieldName)) {
                    continue;
                }
                // Collects every schema a field takes across entities; for example, field x typed
                // int in one entity and long in another gives {int, long}, which is promoted
                // later.
                fieldSchemas.computeIfAbsent(fieldName, k -> new HashSet<>()).add(field.schema());
            }
        }
        QueryData<Dataset<Row>> query = input.getQuery();
        // Alias checks run before mapping, so an incompatible alias group fails before any column
        // is built.
        verifyAliasSchemas(query.getAliasFields(), fieldSchemas);
        return createMapping(fieldSchemas, query);
    }

    private Optional<String> optionalFieldName(EntityResource r) {
        // A null field name means the variable covers the whole entity, giving an empty Optional.
        return Optional.ofNullable(r.getVariableConfig().getFieldName()).map(ExtractionUtils::sanitizeIfNeeded);
    }

    private List<ColumnMapping> createMapping(Map<String, Set<Schema>> fieldSchemas,
            QueryData<Dataset<Row>> query) {
        return fieldSchemas.entrySet().stream()
                .flatMap(e -> toColumnMapping(e, query.getAliasFields()).stream())
                .collect(toList());
    }

    private List<ColumnMapping> toColumnMapping(Map.Entry<String, Set<Schema>> e,
            Map<String, List<String>> aliases) {
        // Aliases list desanitized field names, hence the conversion before lookup, while the
        // mapping keeps the sanitized key as its field name.
        return toColumnMapping(e.getKey(), getPromotedSchemaFor(e.getKey(), e.getValue()),
                getFieldAliases(desanitizeIfNeeded(e.getKey()), aliases));
    }

    private List<ColumnMapping> toColumnMapping(String fieldName, Schema schema, List<String> fieldAliases) {
        // With no alias there is one column named after the field; otherwise there is one column
        // per alias, all reading the same field, so aliases A and B on field f give two columns.
        if (fieldAliases.isEmpty()) {
            return singletonList(ColumnMapping.builder().fieldName(fieldName)
                    .fieldSchema(schema).dataType(getDataTypeFor(schema)).alias(fieldName).build());
        } else {
            return fieldAliases.stream().map(a -> ColumnMapping.builder().fieldName(fieldName)
                    .fieldSchema(schema).dataType(getDataTypeFor(schema)).alias(a).build()).collect(toList());
        }
    }

    private List<String> getFieldAliases(String fieldName, Map<String, List<String>> aliases) {
        // The alias map goes from alias to field names, so this is a reverse lookup; a field
        // listed under several aliases yields each of them.
        return aliases.entrySet().stream().filter(e -> e.getValue().contains(fieldName))
                .map(Map.Entry::getKey).collect(toList());
    }

    /**
     * Extracts field schema from the Entity schema
     *
     * @param resource Entity resource containing schema
     * @return field's schema or null type if field does not exist
     */
    private Schema getFieldSchema(EntityResource resource) {
        String fieldName = resource.getVariableConfig().getFieldName();
        // no field name means the variable points to the whole entity
        if (isEmpty(fieldName)) {
            return ExtractionUtils.NULL_SCHEMA;
        }
        // Entity schema fields carry sanitized names, so the variable's field name is sanitized
        // before lookup.
        fieldName = sanitizeIfNeeded(fieldName);
        Schema entitySchema = resource.getEntityHistory().getEntitySchema().getSchema();
        Schema.Field field = entitySchema.getField(fieldName);
        // A field missing from this entity schema also maps to NULL_SCHEMA rather than raising an
        // error.
        return field != null ? field.schema() : ExtractionUtils.NULL_SCHEMA;
    }

    private void verifyAliasSchemas(Map<String, List<String>> aliases, Map<String, Set<Schema>> fieldSchemas) {
        if (ExtractionUtils.isMapEmpty(aliases)) {
            return;
        }
        Set<String> processedAliasedFieldNames = new HashSet<>();
        for (Map.Entry<String, List<String>> entry : aliases.entrySet()) {
            String alias = entry.getKey();
            // Skips an alias whose fields were all covered by an earlier group; an alias with an
            // empty list is also skipped, since containsAll of nothing is true.
            if (processedAliasedFieldNames.containsAll(entry.getValue())) {
                continue;
            }
            List<String> aliasedFieldNames = aliases.get(alias);
            if (!CollectionUtils.isEmpty(aliasedFieldNames)) {
                processedAliasedFieldNames.addAll(aliasedFieldNames);
                Set<Schema> aliasesSchemas = new HashSet<>();
                for (String aliasFieldName : aliasedFieldNames) {
                    // Aliased names are sanitized to match the keys of fieldSchemas; fields not
                    // found contribute no schema.
                    Set<Schema> aliasFieldSchemas = fieldSchemas.get(sanitizeIfNeeded(aliasFieldName));
                    if (!CollectionUtils.isEmpty(aliasFieldSchemas)) {
                        aliasesSchemas.addAll(aliasFieldSchemas);
                    }
                }
                log.trace("Checking aliases compatibility for {} with schemas {}", aliasedFieldNames, aliasesSchemas);
                // Called for its check: all fields sharing an alias must have compatible schemas,
                // otherwise it throws; the returned schema is not used here.
                ExtractionUtils.checkSchemaCompatibilityAndGet(aliasesSchemas);
            }
        }
    }

    private void checkVariableFieldAssignments(Set<Optional<String>> variableFields) {
        // Passes when names are all present, all empty, or there are none; a mix throws
        // IllegalArgumentException.
        checkArgument(variableFields.stream().allMatch(Optional::isPresent) || variableFields.stream()
                        .noneMatch(Optional::isPresent),
                "Cannot query variables pointing to single fields and entire entities");
    }

    private Schema getPromotedSchemaFor(String field, Set<Schema> schemas) {
        try {
            return ExtractionUtils.getPromotedSchema(schemas);

        } catch (IncompatibleSchemaPromotionException ex) {
            // Rethrows with the desanitized field name, so the message shows the name as the user
            // wrote it.
            throw new IncompatibleSchemaPromotionException("Non promotable field: " + desanitizeIfNeeded(field), ex);
        }
    }
}
