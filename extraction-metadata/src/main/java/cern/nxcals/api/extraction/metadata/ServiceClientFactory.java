/*
 * Static access point for the metadata services. Each field wraps a supplier that wraps a client
 * from InternalClientFactory in a provider. Despite their names, the public create methods
 * construct nothing themselves; each returns what its field's get() yields. The entity service is
 * the only one wired to another service: its supplier takes the system spec service from
 * SYSTEM_SPEC_SERVICE.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.common.utils.Lazy;
import cern.nxcals.internal.extraction.metadata.InternalSystemSpecService;

/**
 * Factory for metadata info services.
 */
public final class ServiceClientFactory {
    /**
     * Also feeds the ENTITY_SERVICE supplier, so changing the provider built here affects the
     * entity service too.
     */
    private static final Lazy<SystemSpecService> SYSTEM_SPEC_SERVICE = new Lazy<>(
            () -> new SystemSpecProvider(InternalClientFactory.createSystemSpecService()));

    private static final Lazy<EntitySchemaService> ENTITY_SCHEMA_SERVICE = new Lazy<>(
            () -> new EntitySchemaProvider(InternalClientFactory.createEntitySchemaService()));

    /**
     * Passes in the object from SYSTEM_SPEC_SERVICE cast to InternalSystemSpecService. The cast
     * throws ClassCastException if that object does not implement the internal interface, so these
     * two fields must stay in step.
     */
    private static final Lazy<EntityService> ENTITY_SERVICE = new Lazy<>(
            () -> new EntityProvider(InternalClientFactory.createEntityService(),
                    (InternalSystemSpecService) SYSTEM_SPEC_SERVICE.get()));

    private static final Lazy<GroupService> GROUP_SERVICE = new Lazy<>(
            () -> new GroupProvider(InternalClientFactory.createGroupService()));

    private static final Lazy<VariableService> VARIABLE_SERVICE = new Lazy<>(
            () -> new VariableProvider(InternalClientFactory.createVariableService()));

    private static final Lazy<HierarchyService> HIERARCHY_SERVICE = new Lazy<>(
            () -> new HierarchyProvider(InternalClientFactory.createHierarchyService()));

    private static final Lazy<HierarchyChangelogService> HIERARCHY_CHANGELOG_SERVICE = new Lazy<>(
            () -> new HierarchyChangelogProvider(InternalClientFactory.createHierarchyChangelogService()));

    private static final Lazy<HierarchyVariablesChangelogService>
            HIERARCHY_VARIABLES_CHANGELOG_SERVICE = new Lazy<>(() -> new HierarchyVariablesChangelogProvider(
            InternalClientFactory.createHierarchyVariablesChangelogService()));

    private static final Lazy<VariableChangelogService> VARIABLE_CHANGELOG_SERVICE = new Lazy<>(
            () -> new VariableChangelogProvider(InternalClientFactory.createVariableChangelogService()));

    private static final Lazy<VariableConfigChangelogService> VARIABLE_CONFIG_CHANGELOG_SERVICE = new Lazy<>(
            () -> new VariableConfigChangelogProvider(InternalClientFactory.createVariableConfigChangelogService()));

    private static final Lazy<EntityChangelogService> ENTITY_CHANGELOG_SERVICE = new Lazy<>(
            () -> new EntityChangelogProvider(InternalClientFactory.createEntityChangelogService()));


    /**
     * Returns the value held by ENTITY_SCHEMA_SERVICE rather than creating a new service on each
     * call.
     */
    public static EntitySchemaService createEntitySchemaService() {
        return ENTITY_SCHEMA_SERVICE.get();
    }

    /**
     * The supplier behind this field calls SYSTEM_SPEC_SERVICE.get() when it runs, so fetching the
     * entity service can also set up the system spec service.
     */
    public static EntityService createEntityService() {
        return ENTITY_SERVICE.get();
    }

    public static SystemSpecService createSystemSpecService() {
        return SYSTEM_SPEC_SERVICE.get();
    }

    public static GroupService createGroupService() {
        return GROUP_SERVICE.get();
    }

    public static VariableService createVariableService() {
        return VARIABLE_SERVICE.get();
    }

    /**
     * The returned value is the HierarchyProvider built around the client from
     * InternalClientFactory.
     */
    public static HierarchyService createHierarchyService() {
        return HIERARCHY_SERVICE.get();
    }

    public static HierarchyChangelogService createHierarchyChangelogService() {
        return HIERARCHY_CHANGELOG_SERVICE.get();
    }

    public static HierarchyVariablesChangelogService createHierarchyVariablesChangelogService() {
        return HIERARCHY_VARIABLES_CHANGELOG_SERVICE.get();
    }

    public static VariableChangelogService createVariableChangelogService() {
        return VARIABLE_CHANGELOG_SERVICE.get();
    }

    public static VariableConfigChangelogService createVariableConfigChangelogService() {
        return VARIABLE_CONFIG_CHANGELOG_SERVICE.get();
    }

    public static EntityChangelogService createEntityChangelogService() {
        return ENTITY_CHANGELOG_SERVICE.get();
    }

    private ServiceClientFactory() {
    } // Private constructor to prevent instantiation.
}
