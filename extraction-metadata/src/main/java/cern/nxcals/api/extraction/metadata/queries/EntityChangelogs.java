/*
 * Starts entity changelog conditions. suchThat returns a fresh builder on each call, and id()
 * compares the changelog id as a number.
 */
package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.properties.concrete.LongProperty;

/**
 * Conditions on entity changelogs.
 */
public class EntityChangelogs extends QBuilder<EntityChangelogs> {

    public static EntityChangelogs suchThat() {
        return new EntityChangelogs();
    }

    public LongProperty<EntityChangelogs> id() {
        return longNum("id");
    }
}
