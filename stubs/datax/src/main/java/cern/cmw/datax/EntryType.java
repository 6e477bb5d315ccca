/*
 * Stand-in for the outside entry type cern.cmw.datax.EntryType: only the members this project calls.
 */
package cern.cmw.datax;

/**
 * The type of an entry's value: a scalar, a nested record, or a one-dimensional array of them.
 */
public enum EntryType {
    BOOL(Boolean.class),
    INT8(Byte.class),
    INT16(Short.class),
    INT32(Integer.class),
    INT64(Long.class),
    FLOAT(Float.class),
    DOUBLE(Double.class),
    STRING(String.class),
    DATA(ImmutableData.class),
    BOOL_ARRAY(boolean[].class),
    INT8_ARRAY(byte[].class),
    INT16_ARRAY(short[].class),
    INT32_ARRAY(int[].class),
    INT64_ARRAY(long[].class),
    FLOAT_ARRAY(float[].class),
    DOUBLE_ARRAY(double[].class),
    STRING_ARRAY(String[].class),
    DATA_ARRAY(ImmutableData[].class);

    private final Class<?> valueClass;

    EntryType(Class<?> valueClass) {
        this.valueClass = valueClass;
    }

    Class<?> getValueClass() {
        return valueClass;
    }

    /**
     * The type whose values are instances of the value's class.
     *
     * @throws IllegalArgumentException for a null value or a class no type holds
     */
    public static EntryType forValue(Object value) {
        if (value != null) {
            for (EntryType type : values()) {
                if (type.valueClass.isInstance(value)) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("No entry type for value " + value);
    }
}
