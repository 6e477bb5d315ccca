/*
 * Starts hierarchy changelog conditions. suchThat returns a fresh builder on each call, and
 * hierarchyId() matches the rows of one hierarchy.
 */
package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.properties.concrete.LongProperty;

/**
 * Conditions on hierarchy changelogs.
 */
public class HierarchyChangelogs extends QBuilder<HierarchyChangelogs> {

    public static HierarchyChangelogs suchThat() {
        return new HierarchyChangelogs();
    }

    public LongProperty<HierarchyChangelogs> hierarchyId() {
        return longNum("hierarchyId");
    }
}
