/*
 * Runs the client services end to end against a metadata service started once before all tests.
 * The tests create, query, change and delete variables, entities, hierarchies and groups. They
 * share the WINCCOA system loaded in startService and the server's stored data, so each test uses
 * its own names (V1.Current, OLD, E1, H1, G1, DUP) to avoid another test's leftovers. Entities
 * come from findOrCreateEntityFor through the internal factory.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.Group;
import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.KeyValues;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.domain.VariableChangelog;
import cern.nxcals.api.domain.VariableDeclaredType;
import cern.nxcals.api.exceptions.FatalDataConflictRuntimeException;
import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.api.extraction.metadata.queries.HierarchyChangelogs;
import cern.nxcals.api.extraction.metadata.queries.HierarchyVariablesChangelogs;
import cern.nxcals.api.extraction.metadata.queries.VariableChangelogs;
import cern.nxcals.api.extraction.metadata.queries.Variables;
import cern.nxcals.stubs.Servers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The metadata services through ServiceClientFactory against the metadata stand-in.
 */
class MetadataServicesTest {
    /**
     * An Avro record schema with a single double field. The entity test checks that it comes back
     * unchanged as the first history's schema.
     */
    private static final String SCHEMA = "{\"type\":\"record\",\"name\":\"r\",\"fields\":[{\"name\":\"value\",\"type\":\"double\"}]}";
    /**
     * Set once in startService and read by every test; the helpers need its id, and the key-value
     * queries need its key definition.
     */
    private static SystemSpec system;

    /**
     * JUnit runs this static method once before the class's tests. If WINCCOA is not found,
     * orElseThrow fails the setup instead of leaving system null.
     */
    @BeforeAll
    static void startService() throws Exception {
        Servers.start("metadata");
        system = ServiceClientFactory.createSystemSpecService().findByName("WINCCOA").orElseThrow(IllegalStateException::new);
    }

    private static Variable variable(String name) {
        // Builds an unsaved numeric variable with unit A in WINCCOA. Tests vary the name, or swap
        // the system to provoke an error.
        return Variable.builder().variableName(name).systemSpec(system).unit("A").declaredType(VariableDeclaredType.NUMERIC).build();
    }

    private static Entity entity(String name) {
        // Asks for the entity keyed variable_name=name in the partition application_arcgroup=g,
        // with SCHEMA at time 1_000_000_000. Repeat calls with the same name ask for the same
        // entity.
        return InternalServiceClientFactory.createEntityService().findOrCreateEntityFor(system.getId(),
                new KeyValues(Collections.singletonMap("variable_name", name)),
                new KeyValues(Collections.singletonMap("application_arcgroup", "g")), SCHEMA, 1_000_000_000L);
    }

    @Test
    void findsSystemByName() {
        assertEquals("WINCCOA", system.getName());
        assertTrue(system.getId() > 0);
    }

    @Test
    void managesVariables() {
        VariableService service = ServiceClientFactory.createVariableService();
        Variable created = service.create(variable("V1.Current"));
        // Matches the exact system id plus a case-insensitive name, so "v1.current" finds the
        // variable stored as V1.Current.
        Variable found = service.findOne(Variables.suchThat().systemId().eq(system.getId()).and().variableName().caseInsensitive().eq("v1.current")).get();
        assertEquals(created.getId(), found.getId());
        // The update result is ignored; the next line reads the unit back by id to see the stored
        // value.
        service.update(found.toBuilder().unit("mA").build());
        assertEquals("mA", service.findOne(Variables.suchThat().id().eq(created.getId())).get().getUnit());

        // updateAll is given the returned copies, which carry server ids, rather than the local
        // builders.
        Set<Variable> all = service.createAll(Set.of(variable("V2"), variable("V3")));
        service.updateAll(all.stream().map(v -> v.toBuilder().description("d").build()).collect(Collectors.toSet()));
        // An or over two fresh builders: case-insensitive v2 matches V2 and exact V3 matches V3.
        // Exactly two rows are expected, both with description d.
        Set<Variable> either = service.findAll(Variables.suchThat().or(Arrays.asList(
                Variables.suchThat().variableName().caseInsensitive().eq("v2"), Variables.suchThat().variableName().eq("V3"))));
        assertEquals(2, either.size());
        assertTrue(either.stream().allMatch(v -> "d".equals(v.getDescription())));
        // Cleanup uses both bulk and single delete; the in() query then confirms that none of the
        // three names remains.
        service.deleteAll(either.stream().map(Variable::getId).collect(Collectors.toSet()));
        service.delete(created.getId());
        assertTrue(service.findAll(Variables.suchThat().variableName().in("V1.Current", "V2", "V3")).isEmpty());
    }

    @Test
    void findsRenameChangelog() {
        VariableService service = ServiceClientFactory.createVariableService();
        // Creates OLD, then updates the returned copy to NEW, so the same id is renamed.
        Variable renamed = service.update(service.create(variable("OLD")).toBuilder().variableName("NEW").build());
        // Filtering on system, id and both names selects the rename; one row with a creation time
        // is expected.
        Set<VariableChangelog> changes = ServiceClientFactory.createVariableChangelogService().findAll(
                VariableChangelogs.suchThat().newSystemId().eq(system.getId()).and().variableId().eq(renamed.getId())
                        .and().oldVariableName().eq("OLD").and().newVariableName().eq("NEW"));
        assertEquals(1, changes.size());
        assertNotNull(changes.iterator().next().getCreateTimeUtc());
    }

    @Test
    void findsAndRenamesEntity() {
        EntityService service = ServiceClientFactory.createEntityService();
        Entity created = entity("E1");
        assertEquals(SCHEMA, created.getFirstEntityHistory().getEntitySchema().getSchemaJson());
        // keyValues().eq needs the system so that the map is written in its key-definition order,
        // giving the same JSON text for equal maps.
        Entity found = service.findOne(Entities.suchThat().systemId().eq(system.getId()).and()
                .keyValues().eq(system, Collections.singletonMap("variable_name", "E1"))).get();
        assertEquals(created.getId(), found.getId());
        // Only the key values change, so the id stays: E2 finds the same entity and E1 finds
        // nothing.
        service.updateEntities(Collections.singleton(found.toBuilder().entityKeyValues(Collections.singletonMap("variable_name", "E2")).build()));
        assertEquals(created.getId(), service.findOne(Entities.suchThat().keyValues().eq(system, Collections.singletonMap("variable_name", "E2"))).get().getId());
        assertFalse(service.findOne(Entities.suchThat().keyValues().eq(system, Collections.singletonMap("variable_name", "E1"))).isPresent());
    }

    @Test
    void managesHierarchies() {
        HierarchyService service = ServiceClientFactory.createHierarchyService();
        SystemSpec cern = ServiceClientFactory.createSystemSpecService().findByName("CERN").get();
        Hierarchy top = service.create(Hierarchy.builder().name("top").systemSpec(cern).build());
        Hierarchy child = service.create(Hierarchy.builder().name("child").systemSpec(cern).parent(top).build());
        // The node path joins the names from the root, giving /top for the parent and /top/child
        // here.
        assertEquals("/top/child", child.getNodePath());
        child = service.update(child.toBuilder().description("leaf").build());
        // getTopLevel lists the system's parentless nodes; top must be among them, and other roots
        // may exist.
        assertTrue(service.getTopLevel(cern).stream().anyMatch(h -> h.getId() == top.getId()));
        List<Hierarchy> chain = service.getChainTo(child);
        // getChainTo lists the nodes from the root to the given node: [top, child].
        assertEquals(Arrays.asList(top.getId(), child.getId()), chain.stream().map(Hierarchy::getId).collect(Collectors.toList()));

        Variable v1 = ServiceClientFactory.createVariableService().create(variable("H1"));
        Variable v2 = ServiceClientFactory.createVariableService().create(variable("H2"));
        long id = child.getId();
        // set gives {H1}, add gives {H1, H2}, remove leaves {H2}; H2 is then linked to one
        // hierarchy.
        service.setVariables(id, Set.of(v1.getId()));
        service.addVariables(id, Set.of(v2.getId()));
        service.removeVariables(id, Set.of(v1.getId()));
        assertEquals(Set.of(v2.getId()), service.getVariables(id).stream().map(Variable::getId).collect(Collectors.toSet()));
        assertEquals(1, service.getHierarchiesForVariable(v2.getId()).size());
        Entity entity = entity("HE");
        service.setEntities(id, Set.of(entity.getId()));
        // Adding an entity that is already linked still leaves a single link.
        service.addEntities(id, Set.of(entity.getId()));
        assertEquals(1, service.getEntities(id).size());
        service.removeEntities(id, Set.of(entity.getId()));
        assertTrue(service.getEntities(id).isEmpty());

        // Two variable changelog rows are expected for this hierarchy after the set, add and
        // remove calls above.
        assertEquals(2, ServiceClientFactory.createHierarchyVariablesChangelogService()
                .findAll(HierarchyVariablesChangelogs.suchThat().newHierarchyId().eq(id)).size());
        // Variables are cleared before deleteLeaf. The expected three hierarchy changelog rows
        // equal the child's three writes: create, update and deleteLeaf.
        service.setVariables(id, Collections.<Long>emptySet());
        service.deleteLeaf(child);
        assertFalse(InternalServiceClientFactory.createHierarchyService().findById(id).isPresent());
        assertEquals(3, ServiceClientFactory.createHierarchyChangelogService()
                .findAll(HierarchyChangelogs.suchThat().hierarchyId().eq(id)).size());
    }

    @Test
    void managesGroups() {
        GroupService service = ServiceClientFactory.createGroupService();
        Group group = service.create(Group.builder().name("g1").systemSpec(system).build());
        group = service.update(group.toBuilder().description("described").build());
        assertEquals("described", group.getDescription());
        Variable variable = ServiceClientFactory.createVariableService().create(variable("G1"));
        Entity entity = entity("GE");
        long id = group.getId();
        // Group links are keyed by name: set a, add b, remove a leaves the variable under b only.
        // The key a may be absent, hence getOrDefault.
        service.setVariables(id, Map.of("a", Set.of(variable.getId())));
        service.addVariables(id, Map.of("b", Set.of(variable.getId())));
        service.removeVariables(id, Map.of("a", Set.of(variable.getId())));
        assertEquals(Set.of(variable.getId()), service.getVariables(id).get("b").stream().map(Variable::getId).collect(Collectors.toSet()));
        assertTrue(service.getVariables(id).getOrDefault("a", Set.of()).isEmpty());
        // The same sequence runs for entities with x and y; only y keeps the entity.
        service.setEntities(id, Map.of("x", Set.of(entity.getId())));
        service.addEntities(id, Map.of("y", Set.of(entity.getId())));
        service.removeEntities(id, Map.of("x", Set.of(entity.getId())));
        assertEquals(entity.getId(), service.getEntities(id).get("y").iterator().next().getId());
        // After delete, the variable lookup for the removed id returns an empty map rather than
        // failing.
        service.delete(id);
        assertTrue(service.getVariables(id).isEmpty());
    }

    @Test
    void mapsErrors() {
        VariableService service = ServiceClientFactory.createVariableService();
        // An unknown group id gives an empty result, not an error.
        assertTrue(ServiceClientFactory.createGroupService().getEntities(Long.MAX_VALUE).isEmpty());
        service.create(variable("DUP"));
        // A second variable with the same name in the same system is expected to fail with
        // FatalDataConflictRuntimeException.
        assertThrows(FatalDataConflictRuntimeException.class, () -> service.create(variable("DUP")));
        // A system id that no system has makes the create fail with IllegalArgumentException.
        SystemSpec unknown = system.toBuilder().id(Long.MAX_VALUE).build();
        assertThrows(IllegalArgumentException.class,
                () -> service.create(variable("X").toBuilder().systemSpec(unknown).build()));
    }
}
