/*
 * Client-side hierarchy service that forwards each call to the HierarchyClient held by the
 * AbstractProvider base, reached through getHttpClient(). Writes and the variable and entity links
 * go straight to the client. getTopLevel, getChainTo and findById instead build Hierarchies query
 * conditions and run them through the base's findAll or findOne. Lombok @NonNull makes each
 * annotated parameter throw NullPointerException when null, before any request is made.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.metadata.feign.HierarchyClient;
import cern.nxcals.api.extraction.metadata.queries.Hierarchies;
import cern.nxcals.internal.extraction.metadata.InternalHierarchyService;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

class HierarchyProvider extends AbstractProvider<Hierarchy, HierarchyClient, Hierarchies> implements InternalHierarchyService {
    HierarchyProvider(HierarchyClient httpClient) {
        super(httpClient);
    }

    @Override
    public Hierarchy create(@NonNull Hierarchy hierarchy) {
        return getHttpClient().create(hierarchy);
    }

    @Override
    public Hierarchy update(@NonNull Hierarchy hierarchy) {
        return getHttpClient().update(hierarchy);
    }

    @Override
    public void deleteLeaf(@NonNull Hierarchy hierarchy) {
        // Only the id of the given hierarchy is sent to the client.
        getHttpClient().deleteLeaf(hierarchy.getId());
    }

    @Override
    public void setVariables(long hierarchyId, @NonNull Collection<Variable> variables) {
        // Collecting the ids into a set collapses duplicate variables to one id; an empty
        // collection passes an empty set to the id overload.
        this.setVariables(hierarchyId, variables.stream().map(Variable::getId).collect(Collectors.toSet()));
    }

    @Override
    public void setVariables(long hierarchyId, @NonNull Set<Long> variables) {
        getHttpClient().setVariables(hierarchyId, variables);
    }

    @Override
    public void addVariables(long hierarchyId, @NonNull Set<Long> variables) {
        getHttpClient().addVariables(hierarchyId, variables);
    }

    @Override
    public void removeVariables(long hierarchyId, @NonNull Set<Long> variableIds) {
        getHttpClient().removeVariables(hierarchyId, variableIds);
    }

    @Override
    public Set<Variable> getVariables(long hierarchyId) {
        return getHttpClient().getVariables(hierarchyId);
    }

    @Override
    public void setEntities(long hierarchyId, @NonNull Collection<Entity> entities) {
        // Same mapping as the variable overload: ids are collected into a set, then the id
        // overload sends them.
        this.setEntities(hierarchyId, entities.stream().map(Entity::getId).collect(Collectors.toSet()));
    }

    @Override
    public void setEntities(long hierarchyId, @NonNull Set<Long> entities) {
        getHttpClient().setEntities(hierarchyId, entities);
    }

    @Override
    public void removeEntities(long hierarchyId, @NonNull Set<Long> entityIds) {
        getHttpClient().removeEntities(hierarchyId, entityIds);
    }

    @Override
    public void addEntities(long hierarchyId, @NonNull Set<Long> entities) {
        getHttpClient().addEntities(hierarchyId, entities);
    }

    @Override
    public Set<Entity> getEntities(long hierarchyId) {
        return getHttpClient().getEntities(hierarchyId);
    }

    @Override
    public Set<Hierarchy> getTopLevel(@NonNull SystemSpec system) {
        // Matches hierarchies that are both flagged top level and belong to the given system's id.
        return findAll(Hierarchies.suchThat().areTopLevel().and().systemId().eq(system.getId()));
    }

    @Override
    public List<Hierarchy> getChainTo(@NonNull Hierarchy hierarchy) {

        // A null or empty path cannot be split, so the hierarchy alone is returned and no request
        // is made.
        if (StringUtils.isEmpty(hierarchy.getNodePath())) {
            return Collections.singletonList(hierarchy);
        }

        // Collects every ancestor path by cutting at the last slash. For "a/b/c" the deque ends as
        // a, a/b, a/b/c.
        Deque<String> pathSequence = new LinkedList<>();
        pathSequence.push(hierarchy.getNodePath());

        int index;
        // The greater-than-zero test also stops at a leading slash, so "/a/b" yields only "/a" and
        // "/a/b".
        while ((index = pathSequence.peek().lastIndexOf("/")) > 0) {
            pathSequence.push(pathSequence.peek().substring(0, index));
        }

        // Each ancestor path is a strict prefix of the next and so is shorter. Sorting by path
        // length therefore lists the results from the top down. Paths with no matching hierarchy
        // in the system are simply missing from the list.
        return findAll(Hierarchies.suchThat().systemId().eq(hierarchy.getSystemSpec().getId()).and().path().in(pathSequence))
                .stream().sorted(Comparator.comparing(t -> t.getNodePath().length())).collect(Collectors.toList());

    }

    @Override
    public Optional<Hierarchy> findById(long id) {
        return findOne(Hierarchies.suchThat().id().eq(id));
    }

    @Override
    public Optional<Hierarchy> findOne(@NonNull Condition<Hierarchies> condition) {
        // Single-result lookups, findById included, go through the base's findOneNoCache.
        return findOneNoCache(condition);
    }

    @Override
    public Set<Hierarchy> getHierarchiesForVariable(long variableId) {
        return getHttpClient().getHierarchiesForVariable(variableId);
    }
}
