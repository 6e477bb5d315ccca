/*
 * Starts hierarchy-variables changelog conditions. suchThat returns a fresh builder on each call,
 * and newHierarchyId() matches rows by their new hierarchy id.
 */
package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.properties.concrete.LongProperty;

/**
 * Conditions on hierarchy-variables changelogs.
 */
public class HierarchyVariablesChangelogs extends QBuilder<HierarchyVariablesChangelogs> {

    public static HierarchyVariablesChangelogs suchThat() {
        return new HierarchyVariablesChangelogs();
    }

    public LongProperty<HierarchyVariablesChangelogs> newHierarchyId() {
        return longNum("newHierarchyId");
    }
}
