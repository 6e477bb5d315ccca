/*
 * Builds variable changelog conditions on the variable id, the old and new names and the new
 * system id. Each method returns a property bound to this builder, so conditions chain with and().
 */
package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.properties.concrete.LongProperty;
import com.github.rutledgepaulv.qbuilders.structures.FieldPath;

/**
 * Conditions on variable changelogs.
 */
public class VariableChangelogs extends QBuilder<VariableChangelogs> {

    public static VariableChangelogs suchThat() {
        return new VariableChangelogs();
    }

    public LongProperty<VariableChangelogs> variableId() {
        return longNum("variableId");
    }

    /**
     * The old and new names are separate fields, so a rename is found by pairing them, as the test
     * does with OLD and NEW.
     */
    public TextProperty<VariableChangelogs> oldVariableName() {
        return new TextProperty<>(new FieldPath("oldVariableName"), self());
    }

    public TextProperty<VariableChangelogs> newVariableName() {
        return new TextProperty<>(new FieldPath("newVariableName"), self());
    }

    public LongProperty<VariableChangelogs> newSystemId() {
        return longNum("newSystemId");
    }
}
