/*
 * Walks a Spark row's schema field by field, picking a record entry type from each Spark type and
 * a value from the row, and adds them to the record in schema order. Nested rows recurse through
 * convert. Arrays are copied into Java arrays whose component class follows the element's entry
 * type.
 */
package cern.nxcals.api.converters;

import cern.cmw.datax.DataBuilder;
import cern.cmw.datax.EntryType;
import cern.cmw.datax.ImmutableData;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * Converts a Spark row to a record with the same fields in the same order: nested rows become nested
 * records, arrays become arrays of the element type, nulls stay null.
 */
public final class SparkRowToImmutableDataConverter {
    /**
     * Spark scalar types that have a record entry type; any other, such as timestamp or decimal,
     * makes entryType throw.
     */
    private static final Map<DataType, EntryType> SCALAR_TYPES = Map.of(DataTypes.BooleanType, EntryType.BOOL,
            DataTypes.ByteType, EntryType.INT8, DataTypes.ShortType, EntryType.INT16, DataTypes.IntegerType,
            EntryType.INT32, DataTypes.LongType, EntryType.INT64, DataTypes.FloatType, EntryType.FLOAT,
            DataTypes.DoubleType, EntryType.DOUBLE, DataTypes.StringType, EntryType.STRING);
    /**
     * Java component class of the array built for each element entry type; strings and nested
     * records give object arrays.
     */
    private static final Map<EntryType, Class<?>> ARRAY_COMPONENTS = Map.of(EntryType.BOOL, boolean.class,
            EntryType.INT8, byte.class, EntryType.INT16, short.class, EntryType.INT32, int.class, EntryType.INT64,
            long.class, EntryType.FLOAT, float.class, EntryType.DOUBLE, double.class, EntryType.STRING, String.class,
            EntryType.DATA, ImmutableData.class);

    /**
     * @throws IllegalArgumentException for a row without schema or a field of a type records have not
     */
    public static ImmutableData convert(@NonNull Row source) {
        StructType schema = source.schema();
        if (schema == null) {
            throw new IllegalArgumentException("Cannot convert a row without schema");
        }
        DataBuilder builder = ImmutableData.builder();
        StructField[] fields = schema.fields();
        for (int i = 0; i < fields.length; i++) {
            DataType type = fields[i].dataType();
            // The entry type is worked out before the null check, so an unsupported field type
            // throws even when its value is null.
            builder.add(fields[i].name(), entryType(type), source.isNullAt(i) ? null : value(source, i, type));
        }
        return builder.build();
    }

    private static Object value(Row row, int index, DataType type) {
        if (type instanceof StructType) {
            return convert(row.getStruct(index));
        }
        if (type instanceof ArrayType) {
            DataType elementType = ((ArrayType) type).elementType();
            List<Object> items = row.getList(index);
            // The array's length is the list's size, and its component comes from the element's
            // entry type: an IntegerType element gives INT32 and so an int[].
            Object array = Array.newInstance(ARRAY_COMPONENTS.get(entryType(elementType)), items.size());
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                // Nested rows are converted first; other items go in as they are, and Array.set
                // unboxes them into primitive slots.
                Array.set(array, i, elementType instanceof StructType ? convert((Row) item) : item);
            }
            return array;
        }
        return row.get(index);
    }

    private static EntryType entryType(DataType type) {
        if (type instanceof StructType) {
            return EntryType.DATA;
        }
        // Only one array level is handled. An array of IntegerType becomes INT32 plus _ARRAY, that
        // is INT32_ARRAY. An array of arrays falls through to the scalar lookup, which has no
        // entry for it, and throws.
        if (type instanceof ArrayType && !(((ArrayType) type).elementType() instanceof ArrayType)) {
            return EntryType.valueOf(entryType(((ArrayType) type).elementType()).name() + "_ARRAY");
        }
        EntryType entryType = SCALAR_TYPES.get(type);
        if (entryType == null) {
            throw new IllegalArgumentException("No record entry type for " + type);
        }
        return entryType;
    }

    private SparkRowToImmutableDataConverter() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
