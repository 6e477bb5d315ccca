package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.hierarchy.model.LocalHierarchy;

import java.util.Collection;

/**
 * The local variables of VariableDAO, plus the local hierarchies and the variables attached to
 * them, waiting for registration in the platform.
 */
public interface MetadataDAO extends VariableDAO {
    /**
     * Unregistered hierarchies, each parent before its children.
     */
    Collection<LocalHierarchy> getHierarchiesToRegister();

    void updateRegisteredHierarchies(Collection<LocalHierarchy> hierarchies);

    /**
     * Marks the parents of the given hierarchies (by their parent node path) as unregistered.
     */
    void setParentHierarchiesAsUnregistered(Collection<LocalHierarchy> hierarchies);

    Collection<HierarchyVariable> getHierarchyVariablesToRegister();

    void updateRegisteredHierarchyVariables(Collection<HierarchyVariable> hierarchyVariables);
}
