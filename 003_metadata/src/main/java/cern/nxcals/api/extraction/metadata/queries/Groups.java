package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.properties.concrete.LongProperty;
import com.github.rutledgepaulv.qbuilders.structures.FieldPath;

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

    public LongProperty<Groups> systemId() {
        return longNum("systemSpec.id");
    }

    public TextProperty<Groups> name() {
        return new TextProperty<>(new FieldPath("name"), self());
    }
}
