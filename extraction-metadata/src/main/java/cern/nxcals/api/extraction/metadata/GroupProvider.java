/*
 * Serves groups and their members over GroupClient. Create, update and delete go through change,
 * so cached findOne results are cleared after each one, even when the call fails. The variable and
 * entity member calls pass maps from a key to a set of ids straight to the client and leave the
 * cache alone. getVariables and getEntities fetch members from the service on every call.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.Group;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.metadata.feign.GroupClient;
import cern.nxcals.api.extraction.metadata.queries.Groups;

import java.util.Map;
import java.util.Set;

import lombok.NonNull;

/**
 * Groups; changes of a group itself clear the findOne cache, its members are read from the service
 * each time.
 */
class GroupProvider extends AbstractProvider<Group, GroupClient, Groups> implements GroupService {
    GroupProvider(GroupClient httpClient) {
        super(httpClient);
    }

    @Override
    public Group create(@NonNull Group group) {
        return change(() -> getHttpClient().create(group));
    }

    @Override
    public Group update(@NonNull Group group) {
        return change(() -> getHttpClient().update(group));
    }

    @Override
    public void delete(long groupId) {
        change(() -> {
            getHttpClient().delete(groupId);
            // Delete has no result, so the supplier returns null to fit the generic signature of
            // change.
            return null;
        });
    }

    @Override
    public Map<String, Set<Variable>> getVariables(long groupId) {
        // Members come grouped per key, and each key maps to a set of variables.
        return getHttpClient().getVariables(groupId);
    }

    @Override
    public void setVariables(long groupId, @NonNull Map<String, Set<Long>> variablesPerKey) {
        // Member changes bypass change, so they do not clear the findOne cache of groups.
        getHttpClient().setVariables(groupId, variablesPerKey);
    }

    @Override
    public void addVariables(long groupId, @NonNull Map<String, Set<Long>> variablesPerKey) {
        getHttpClient().addVariables(groupId, variablesPerKey);
    }

    @Override
    public void removeVariables(long groupId, @NonNull Map<String, Set<Long>> variablesPerKey) {
        getHttpClient().removeVariables(groupId, variablesPerKey);
    }

    @Override
    public Map<String, Set<Entity>> getEntities(long groupId) {
        return getHttpClient().getEntities(groupId);
    }

    @Override
    public void setEntities(long groupId, @NonNull Map<String, Set<Long>> entitiesPerKey) {
        getHttpClient().setEntities(groupId, entitiesPerKey);
    }

    @Override
    public void addEntities(long groupId, @NonNull Map<String, Set<Long>> entitiesPerKey) {
        getHttpClient().addEntities(groupId, entitiesPerKey);
    }

    @Override
    public void removeEntities(long groupId, @NonNull Map<String, Set<Long>> entitiesPerKey) {
        getHttpClient().removeEntities(groupId, entitiesPerKey);
    }
}
