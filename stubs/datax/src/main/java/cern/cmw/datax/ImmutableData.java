/*
 * Stand-in for the outside record type cern.cmw.datax.ImmutableData: only the members this project calls.
 */
package cern.cmw.datax;

import java.util.Collection;

/**
 * A record of named, typed entries.
 */
public interface ImmutableData {

    static DataBuilder builder() {
        return new DataBuilder();
    }

    /**
     * The number of entries.
     */
    int size();

    /**
     * The entry of this name, or null when there is none.
     */
    ImmutableEntry getEntry(String name);

    /**
     * All entries in the order they were added.
     */
    Collection<ImmutableEntry> getEntries();

    /**
     * The text of at most maxEntries entries, followed by "..." when there are more.
     */
    String toString(int maxEntries);
}
