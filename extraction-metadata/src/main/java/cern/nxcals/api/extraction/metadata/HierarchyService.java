/*
 * Contract for a tree of hierarchies: creating, updating and deleting leaves, walking from the top
 * level, and linking variables and entities to a node. The deprecated overloads take full domain
 * objects, while the others take sets of ids.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.metadata.queries.Hierarchies;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface HierarchyService extends Queryable<Hierarchy, Hierarchies> {
    Hierarchy create(Hierarchy hierarchy);

    Hierarchy update(Hierarchy hierarchy);

    /**
     * Takes the whole hierarchy, although the provider sends only its id.
     */
    void deleteLeaf(Hierarchy hierarchy);

    Set<Hierarchy> getTopLevel(SystemSpec system);

    /**
     * Returns the chain of hierarchies from the top level down to the given one.
     */
    List<Hierarchy> getChainTo(Hierarchy hierarchy);

    /**
     * Takes variable objects; the id-set overload below covers the same operation.
     */
    @Deprecated
    void setVariables(long hierarchyId, Collection<Variable> variables);

    void setVariables(long hierarchyId, Set<Long> variableIds);

    void addVariables(long hierarchyId, Set<Long> variableIds);

    void removeVariables(long hierarchyId, Set<Long> variableIds);

    Set<Variable> getVariables(long hierarchyId);


    /**
     * Takes entity objects; the id-set overload below covers the same operation.
     */
    @Deprecated
    void setEntities(long hierarchyId, Collection<Entity> entities);

    void setEntities(long hierarchyId, Set<Long> entities);

    void removeEntities(long hierarchyId, Set<Long> entities);

    void addEntities(long hierarchyId, Set<Long> entities);

    Set<Entity> getEntities(long hierarchyId);

    /**
     * Finds the hierarchies that the given variable id is linked to.
     */
    Set<Hierarchy> getHierarchiesForVariable(long varId);
}
