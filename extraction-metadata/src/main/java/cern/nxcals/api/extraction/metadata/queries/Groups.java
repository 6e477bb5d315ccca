/*
 * Starts group conditions. suchThat returns a fresh builder on each call, and id() compares the
 * group id numerically.
 */
package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.properties.concrete.LongProperty;

/**
 * Conditions on groups.
 */
public class Groups extends QBuilder<Groups> {

    public static Groups suchThat() {
        return new Groups();
    }

    public LongProperty<Groups> id() {
        return longNum("id");
    }
}
