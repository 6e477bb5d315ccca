/*
 * Starts variable config changelog conditions. suchThat returns a fresh builder on each call, and
 * id() compares the changelog id numerically.
 */
package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.properties.concrete.LongProperty;

/**
 * Conditions on variable config changelogs.
 */
public class VariableConfigChangelogs extends QBuilder<VariableConfigChangelogs> {

    public static VariableConfigChangelogs suchThat() {
        return new VariableConfigChangelogs();
    }

    public LongProperty<VariableConfigChangelogs> id() {
        return longNum("id");
    }
}
