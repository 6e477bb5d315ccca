package cern.nxcals.ds.importer.metadata.hierarchy.model;

import lombok.Builder;
import lombok.Data;

/**
 * A hierarchy node as the local database holds it, registered under its parent's path.
 */
@Data
@Builder
public class LocalHierarchy {
    private long id;
    private String name;
    private String description;
    private String parentNodePath;
    private boolean registered;
}
