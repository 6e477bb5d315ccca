/*
 * Builds conditions for entity queries. Each property method returns a property bound to this
 * builder through self(), so its comparison comes back to the same builder and can be chained with
 * and().
 */
package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.properties.concrete.LongProperty;
import com.github.rutledgepaulv.qbuilders.structures.FieldPath;

/**
 * Conditions on entities; keyValues() compares the entity key values as a whole.
 */
public class Entities extends QBuilder<Entities> {

    public static Entities suchThat() {
        return new Entities();
    }

    public LongProperty<Entities> systemId() {
        return longNum("systemSpec.id");
    }

    public KeyValuesProperty<Entities> keyValues() {
        return new KeyValuesProperty<>(new FieldPath("entityKeyValues"), self());
    }
}
