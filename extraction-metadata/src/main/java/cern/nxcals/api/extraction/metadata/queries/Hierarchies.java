/*
 * Builds hierarchy conditions by id, system, node path and top-level status. Each method yields a
 * property or condition tied to this builder, and QueryRSQLVisitor turns the result into RSQL
 * text.
 */
package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;
import com.github.rutledgepaulv.qbuilders.operators.ComparisonOperator;
import com.github.rutledgepaulv.qbuilders.properties.concrete.LongProperty;
import com.github.rutledgepaulv.qbuilders.structures.FieldPath;

import java.util.Collections;

/**
 * Conditions on hierarchies; areTopLevel() selects nodes without parent.
 */
public class Hierarchies extends QBuilder<Hierarchies> {

    public static Hierarchies suchThat() {
        return new Hierarchies();
    }

    public LongProperty<Hierarchies> id() {
        return longNum("id");
    }

    public LongProperty<Hierarchies> systemId() {
        return longNum("systemSpec.id");
    }

    public TextProperty<Hierarchies> path() {
        // Compares against the stored nodePath, which holds the full path from the root, for
        // example "/top/child" for a node named child under top.
        return new TextProperty<>(new FieldPath("nodePath"), self());
    }

    /**
     * Nodes without parent, sent as parent=ex="false".
     */
    public Condition<Hierarchies> areTopLevel() {
        return condition(new FieldPath("parent"), ComparisonOperator.EX, Collections.singletonList(false));
    }
}
