/*
 * Builds system conditions on the numeric id and the name. name() returns a TextProperty, so names
 * support exact eq, ne, in and nin as well as case-insensitive matching through caseInsensitive().
 */
package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.properties.concrete.LongProperty;
import com.github.rutledgepaulv.qbuilders.structures.FieldPath;

/**
 * Conditions on systems.
 */
public class SystemSpecs extends QBuilder<SystemSpecs> {

    public static SystemSpecs suchThat() {
        return new SystemSpecs();
    }

    public LongProperty<SystemSpecs> id() {
        return longNum("id");
    }

    public TextProperty<SystemSpecs> name() {
        return new TextProperty<>(new FieldPath("name"), self());
    }
}
