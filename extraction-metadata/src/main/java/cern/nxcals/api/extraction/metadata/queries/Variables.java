/*
 * Builds variable conditions on id, system and name. The name supports exact and case-insensitive
 * comparison through TextProperty.
 */
package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.properties.concrete.LongProperty;
import com.github.rutledgepaulv.qbuilders.structures.FieldPath;

/**
 * Conditions on variables.
 */
public class Variables extends QBuilder<Variables> {

    public static Variables suchThat() {
        return new Variables();
    }

    public LongProperty<Variables> id() {
        return longNum("id");
    }

    public LongProperty<Variables> systemId() {
        // Compares the id of the variable's system through the nested systemSpec path.
        return longNum("systemSpec.id");
    }

    public TextProperty<Variables> variableName() {
        return new TextProperty<>(new FieldPath("variableName"), self());
    }
}
