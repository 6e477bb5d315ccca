/*
 * Starts entity schema conditions. suchThat returns a fresh builder on each call, and id()
 * compares the schema id as a number.
 */
package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.properties.concrete.LongProperty;

/**
 * Conditions on entity schemas.
 */
public class EntitySchemas extends QBuilder<EntitySchemas> {

    public static EntitySchemas suchThat() {
        return new EntitySchemas();
    }

    public LongProperty<EntitySchemas> id() {
        return longNum("id");
    }
}
