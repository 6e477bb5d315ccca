/*
 * Stand-in for the outside record builder of cern.cmw.datax: only the members this project calls.
 */
package cern.cmw.datax;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds an {@link ImmutableData}; adding a name again replaces its entry.
 */
public final class DataBuilder {
    private final Map<String, ImmutableEntry> entries = new LinkedHashMap<>();

    DataBuilder() {
    }

    /**
     * Adds an entry whose type follows from the value's class.
     */
    public DataBuilder add(String name, Object value) {
        return add(name, EntryType.forValue(value), value);
    }

    /**
     * Adds an entry of the given type; the value may be null.
     */
    public DataBuilder add(String name, EntryType type, Object value) {
        entries.put(name, new ImmutableEntry(name, type, value));
        return this;
    }

    public ImmutableData build() {
        return new Data(new LinkedHashMap<>(entries));
    }

    private static final class Data implements ImmutableData {
        private final Map<String, ImmutableEntry> entries;

        private Data(Map<String, ImmutableEntry> entries) {
            this.entries = entries;
        }

        @Override
        public int size() {
            return entries.size();
        }

        @Override
        public ImmutableEntry getEntry(String name) {
            return entries.get(name);
        }

        @Override
        public Collection<ImmutableEntry> getEntries() {
            return Collections.unmodifiableCollection(entries.values());
        }

        @Override
        public String toString(int maxEntries) {
            String text = entries.values().stream().limit(maxEntries).map(ImmutableEntry::toString)
                    .collect(Collectors.joining(", ", "{", ""));
            return text + (entries.size() > maxEntries ? ", ...}" : "}");
        }

        @Override
        public String toString() {
            return toString(Integer.MAX_VALUE);
        }
    }
}
