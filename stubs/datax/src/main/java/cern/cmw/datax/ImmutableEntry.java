/*
 * Stand-in for the outside entry type cern.cmw.datax.ImmutableEntry: only the members this project calls.
 */
package cern.cmw.datax;

import java.lang.reflect.Array;
import java.util.StringJoiner;

/**
 * A named, typed value of a record. A null value is allowed when the type is given.
 */
public final class ImmutableEntry {
    private final String name;
    private final EntryType type;
    private final Object value;

    ImmutableEntry(String name, EntryType type, Object value) {
        if (name == null || type == null) {
            throw new NullPointerException("Entry name and type must not be null");
        }
        if (value != null && !type.getValueClass().isInstance(value)) {
            throw new IllegalArgumentException("Value " + value + " of entry " + name + " is not of type " + type);
        }
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public EntryType getType() {
        return type;
    }

    public Object get() {
        return value;
    }

    /**
     * The value, checked to be of the asked type.
     *
     * @throws IllegalArgumentException when the entry holds another type
     */
    public Object getAs(EntryType asType) {
        if (asType != type) {
            throw new IllegalArgumentException("Entry " + name + " is of type " + type + ", not " + asType);
        }
        return value;
    }

    @Override
    public String toString() {
        return name + "(" + type + ")=" + text(value);
    }

    private static String text(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return String.valueOf(value);
        }
        StringJoiner joiner = new StringJoiner(", ", "[", "]");
        for (int i = 0; i < Array.getLength(value); i++) {
            joiner.add(text(Array.get(value, i)));
        }
        return joiner.toString();
    }
}
