/*
 * Contract for managing groups and the variables and entities filed under them by string key.
 * Getters return maps from each key to sets of domain objects, while the set, add and remove calls
 * take maps from each key to sets of ids.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.Group;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.metadata.queries.Groups;

import java.util.Map;
import java.util.Set;

public interface GroupService extends Queryable<Group, Groups> {
    Group create(Group group);

    Group update(Group group);

    void delete(long groupId);

    /**
     * Each key maps to the set of variables stored under it for this group.
     */
    Map<String, Set<Variable>> getVariables(long groupId);

    /**
     * Ids are given per key, unlike getVariables, which returns whole Variable objects.
     */
    void setVariables(long groupId, Map<String, Set<Long>> variablesPerKey);

    void addVariables(long groupId, Map<String, Set<Long>> variablesPerKey);

    void removeVariables(long groupId, Map<String, Set<Long>> variablesPerKey);

    Map<String, Set<Entity>> getEntities(long groupId);

    void setEntities(long groupId, Map<String, Set<Long>> entitiesPerKey);

    void addEntities(long groupId, Map<String, Set<Long>> entitiesPerKey);

    void removeEntities(long groupId, Map<String, Set<Long>> entitiesPerKey);
}
