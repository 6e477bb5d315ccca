package cern.nxcals.api.extraction.data;

import cern.nxcals.api.extraction.data.exceptions.IncompatibleSchemaPromotionException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.spark.sql.avro.SchemaConverters;
import org.apache.spark.sql.types.DataType;

/**
 * Helpers shared by extraction: Avro field names, Spark types of Avro schemas and the promotion of several
 * field schemas to one column schema.
 */
public final class ExtractionUtils {
    public static final Schema NULL_SCHEMA = Schema.create(Schema.Type.NULL);
    public static final Schema STRING_SCHEMA = nullable(Schema.create(Schema.Type.STRING));

    private static final Pattern AVRO_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final String SANITIZED_PREFIX = "_nxsan_";
    private static final Pattern ESCAPED_CHAR = Pattern.compile("_x([0-9a-f]+)_");
    // numeric types in the order they widen to
    private static final List<Schema.Type> NUMERIC = Arrays.asList(Schema.Type.INT, Schema.Type.LONG,
            Schema.Type.FLOAT, Schema.Type.DOUBLE);

    /**
     * A name that Avro refuses as a field name becomes a valid one: the prefix, then letters and digits as
     * they are and every other character as _x(hex code)_. {@link #desanitizeIfNeeded} gives the name back.
     */
    public static String sanitizeIfNeeded(String name) {
        if (name == null || (AVRO_NAME.matcher(name).matches() && !name.startsWith(SANITIZED_PREFIX))) {
            return name;
        }
        StringBuilder sanitized = new StringBuilder(SANITIZED_PREFIX);
        name.codePoints().forEach(c -> {
            if (c < 128 && Character.isLetterOrDigit(c)) {
                sanitized.appendCodePoint(c);
            } else {
                sanitized.append("_x").append(Integer.toHexString(c)).append('_');
            }
        });
        return sanitized.toString();
    }

    public static String desanitizeIfNeeded(String name) {
        if (name == null || !name.startsWith(SANITIZED_PREFIX)) {
            return name;
        }
        Matcher matcher = ESCAPED_CHAR.matcher(name.substring(SANITIZED_PREFIX.length()));
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(decoded,
                    Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(matcher.group(1), 16)))));
        }
        return matcher.appendTail(decoded).toString();
    }

    public static DataType getDataTypeFor(Schema schema) {
        return SchemaConverters.toSqlType(schema).dataType();
    }

    public static boolean isMapEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * The schema all given schemas fit in: their common type, or the widest of numeric types, nullable when
     * any of them is.
     *
     * @throws IncompatibleSchemaPromotionException when the types have no common one
     */
    public static Schema getPromotedSchema(Set<Schema> schemas) {
        boolean nullable = schemas.stream().anyMatch(ExtractionUtils::isNullable);
        Set<Schema> types = schemas.stream().filter(s -> s.getType() != Schema.Type.NULL)
                .map(ExtractionUtils::nonNullType).collect(Collectors.toSet());
        if (types.isEmpty()) {
            return NULL_SCHEMA;
        }
        Schema promoted = types.iterator().next();
        if (types.size() > 1) {
            if (!types.stream().allMatch(s -> NUMERIC.contains(s.getType()))) {
                throw new IncompatibleSchemaPromotionException("Cannot promote schemas " + schemas);
            }
            promoted = Schema.create(types.stream().map(Schema::getType).max((a, b) -> NUMERIC.indexOf(a) - NUMERIC
                    .indexOf(b)).orElseThrow(IllegalStateException::new));
        }
        return nullable && promoted.getType() != Schema.Type.UNION ? nullable(promoted) : promoted;
    }

    /**
     * Checks that the schemas can share one column.
     *
     * @return the schema of that column
     * @throws IncompatibleSchemaPromotionException when they cannot
     */
    public static Schema checkSchemaCompatibilityAndGet(Set<Schema> schemas) {
        return getPromotedSchema(schemas);
    }

    private static boolean isNullable(Schema schema) {
        return schema.getType() == Schema.Type.NULL || (schema.getType() == Schema.Type.UNION && schema.getTypes()
                .stream().anyMatch(s -> s.getType() == Schema.Type.NULL));
    }

    private static Schema nonNullType(Schema schema) {
        if (schema.getType() != Schema.Type.UNION) {
            return schema;
        }
        List<Schema> types = schema.getTypes().stream().filter(s -> s.getType() != Schema.Type.NULL)
                .collect(Collectors.toList());
        return types.size() == 1 ? types.get(0) : schema;
    }

    private static Schema nullable(Schema schema) {
        return Schema.createUnion(NULL_SCHEMA, schema);
    }

    private ExtractionUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
