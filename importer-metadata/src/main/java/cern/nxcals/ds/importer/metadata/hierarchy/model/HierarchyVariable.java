package cern.nxcals.ds.importer.metadata.hierarchy.model;

import lombok.Builder;
import lombok.Data;

/**
 * A variable, known by name, to be attached to the hierarchy of the given id (at the given path);
 * registered once attached.
 */
@Data
@Builder
public class HierarchyVariable {
    private Long hierarchyId;
    private String hierarchyPath;
    private String variableName;
    private boolean registered;
}
