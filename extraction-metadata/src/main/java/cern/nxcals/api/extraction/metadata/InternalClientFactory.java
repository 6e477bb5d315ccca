/*
 * Hands out one shared client per metadata service interface to code in this package. A caller
 * goes through a static accessor, which reads a Lazy field of the single INSTANCE. That Lazy's
 * supplier passes only its own interface class to the inherited createServiceFor, so each client
 * is produced from that Class object alone. The fourteen Lazy fields are the only instance state,
 * and calling get on one never touches another.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.extraction.metadata.feign.CompactionClient;
import cern.nxcals.api.extraction.metadata.feign.EntityChangelogClient;
import cern.nxcals.api.extraction.metadata.feign.EntityClient;
import cern.nxcals.api.extraction.metadata.feign.EntityResourceClient;
import cern.nxcals.api.extraction.metadata.feign.EntitySchemaClient;
import cern.nxcals.api.extraction.metadata.feign.GroupClient;
import cern.nxcals.api.extraction.metadata.feign.HierarchyChangelogClient;
import cern.nxcals.api.extraction.metadata.feign.HierarchyClient;
import cern.nxcals.api.extraction.metadata.feign.HierarchyVariablesChangelogClient;
import cern.nxcals.api.extraction.metadata.feign.PartitionClient;
import cern.nxcals.api.extraction.metadata.feign.SystemSpecClient;
import cern.nxcals.api.extraction.metadata.feign.VariableChangelogClient;
import cern.nxcals.api.extraction.metadata.feign.VariableClient;
import cern.nxcals.api.extraction.metadata.feign.VariableConfigChangelogClient;
import cern.nxcals.common.utils.Lazy;

/**
 * Process-wide holder of the HTTP clients. Each client is built by createServiceFor inside its own
 * Lazy, so nothing is built until its accessor is first called.
 */
class InternalClientFactory extends AbstractClientFactory {

    /**
     * The only instance. The constructor is private and every accessor is static and reads from
     * it.
     */
    private static final InternalClientFactory INSTANCE = new InternalClientFactory();

    /**
     * Field initializers run inside the private constructor while INSTANCE is being assigned, so
     * each lambda captures that instance and createServiceFor later runs on INSTANCE.
     */
    private final Lazy<PartitionClient> partitionClient = new Lazy<>(
            () -> createServiceFor(PartitionClient.class));
    private final Lazy<SystemSpecClient> systemSpecClient = new Lazy<>(
            () -> createServiceFor(SystemSpecClient.class));
    private final Lazy<EntitySchemaClient> entitySchemaClient = new Lazy<>(
            () -> createServiceFor(EntitySchemaClient.class));
    private final Lazy<EntityClient> entityClient = new Lazy<>(
            () -> createServiceFor(EntityClient.class));
    /**
     * Named resourceClient but typed EntityResourceClient, and read by createResourceService, so
     * trace entity resource calls by type rather than by field name.
     */
    private final Lazy<EntityResourceClient> resourceClient = new Lazy<>(
            () -> createServiceFor(EntityResourceClient.class));
    private final Lazy<GroupClient> groupClient = new Lazy<>(
            () -> createServiceFor(GroupClient.class));
    private final Lazy<VariableClient> variableClient = new Lazy<>(
            () -> createServiceFor(VariableClient.class));
    private final Lazy<CompactionClient> compactionClient = new Lazy<>(
            () -> createServiceFor(CompactionClient.class));
    private final Lazy<HierarchyClient> hierarchyClient = new Lazy<>(
            () -> createServiceFor(HierarchyClient.class));
    private final Lazy<HierarchyChangelogClient> hierarchyChangelogClient = new Lazy<>(
            () -> createServiceFor(HierarchyChangelogClient.class));
    /**
     * Hierarchy variables changelogs have their own interface and field, separate from
     * hierarchyChangelogClient; getting one client does not call get on the other's Lazy.
     */
    private final Lazy<HierarchyVariablesChangelogClient> hierarchyVariablesChangelogClient = new Lazy<>(
            () -> createServiceFor(HierarchyVariablesChangelogClient.class));
    private final Lazy<VariableChangelogClient> variableChangelogClient = new Lazy<>(
            () -> createServiceFor(VariableChangelogClient.class));
    private final Lazy<VariableConfigChangelogClient> variableConfigChangelogClient = new Lazy<>(
            () -> createServiceFor(VariableConfigChangelogClient.class));
    private final Lazy<EntityChangelogClient> entityChangelogClient = new Lazy<>(
            () -> createServiceFor(EntityChangelogClient.class));

    /**
     * Despite the create prefix, these accessors return the value held in the shared instance's
     * Lazy field, not a client built for each call.
     */
    static EntitySchemaClient createEntitySchemaService() {
        // Static and package-private on a package-private class, so only classes in this package
        // reach these clients, and they always reach them through INSTANCE.
        return INSTANCE.entitySchemaClient.get();
    }

    static EntityClient createEntityService() {
        return INSTANCE.entityClient.get();
    }

    static PartitionClient createPartitionService() {
        return INSTANCE.partitionClient.get();
    }

    static SystemSpecClient createSystemSpecService() {
        return INSTANCE.systemSpecClient.get();
    }

    static EntityResourceClient createResourceService() {
        // The method name drops the Entity prefix that the returned type carries; it reads the
        // resourceClient field.
        return INSTANCE.resourceClient.get();
    }

    static GroupClient createGroupService() {
        return INSTANCE.groupClient.get();
    }

    static VariableClient createVariableService() {
        return INSTANCE.variableClient.get();
    }

    static CompactionClient createCompactionService() {
        return INSTANCE.compactionClient.get();
    }

    static HierarchyClient createHierarchyService() {
        return INSTANCE.hierarchyClient.get();
    }

    /**
     * Each changelog client below sits in its own Lazy apart from the main clients above, so using
     * HierarchyClient, for example, does not create HierarchyChangelogClient.
     */
    static HierarchyChangelogClient createHierarchyChangelogService() {
        return INSTANCE.hierarchyChangelogClient.get();
    }

    static HierarchyVariablesChangelogClient createHierarchyVariablesChangelogService() {
        return INSTANCE.hierarchyVariablesChangelogClient.get();
    }

    static VariableChangelogClient createVariableChangelogService() {
        return INSTANCE.variableChangelogClient.get();
    }

    static VariableConfigChangelogClient createVariableConfigChangelogService() {
        return INSTANCE.variableConfigChangelogClient.get();
    }

    static EntityChangelogClient createEntityChangelogService() {
        // A new client interface needs both a Lazy field built with createServiceFor and an
        // accessor like this one that reads it from INSTANCE.
        return INSTANCE.entityChangelogClient.get();
    }

    /**
     * Private so that INSTANCE stays the only holder of the client fields.
     */
    private InternalClientFactory() {
    }
}
