/*
 * Checks how three domain types treat ids. Values read from JSON keep their id, and a partition
 * also keeps its recVersion. Copies made through toBuilder keep them, while objects made by the
 * builder get Long.MIN_VALUE. The partition case also expects equality to ignore id and
 * recVersion.
 */
package cern.nxcals.api.domain;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DomainJsonTest {
    /**
     * Registers the Jackson modules found on the classpath rather than a fixed set.
     */
    private final ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();
    private final SystemSpec system = SystemSpec.builder().name("SYS").entityKeyDefinitions("e")
            .partitionKeyDefinitions("p").timeKeyDefinitions("t").build();

    @Test
    void shouldKeepIdsReadFromJsonAndMarkUserBuiltOnes() throws Exception {
        HierarchyChangelog hierarchyChangelog = mapper.readValue(
                "{\"id\":7,\"hierarchyId\":3,\"newHierarchyName\":\"a\",\"opType\":\"UPDATE\",\"createTimeUtc\":\"2020-01-01T00:00:00Z\"}",
                HierarchyChangelog.class);
        assertThat(hierarchyChangelog.getId()).isEqualTo(7);
        // A copy through toBuilder keeps the id even when another field is changed.
        assertThat(hierarchyChangelog.toBuilder().clientInfo("c").build().getId()).isEqualTo(7);
        assertThat(HierarchyChangelog.builder().hierarchyId(3).build().getId()).isEqualTo(Long.MIN_VALUE);

        HierarchyVariablesChangelog variablesChangelog = mapper.readValue(
                "{\"id\":8,\"newVariableId\":5,\"opType\":\"INSERT\"}", HierarchyVariablesChangelog.class);
        assertThat(variablesChangelog.getId()).isEqualTo(8);
        assertThat(variablesChangelog.toBuilder().newHierarchyId(1L).build().getId()).isEqualTo(8);
        assertThat(HierarchyVariablesChangelog.builder().build().getId()).isEqualTo(Long.MIN_VALUE);

        // The system spec is embedded as this mapper writes it, so the read partition carries a
        // spec equal to the one given to the builder below.
        Partition partition = mapper.readValue("{\"id\":9,\"recVersion\":2,\"keyValues\":{\"k\":1},\"systemSpec\":"
                + mapper.writeValueAsString(system) + "}", Partition.class);
        assertThat(partition.getId()).isEqualTo(9);
        assertThat(partition.getRecVersion()).isEqualTo(2);
        assertThat(partition.toBuilder().build().getId()).isEqualTo(9);
        Partition built = Partition.builder().keyValues(Map.of("k", 1)).systemSpec(system).build();
        assertThat(built.getId()).isEqualTo(Long.MIN_VALUE);
        assertThat(built.getRecVersion()).isEqualTo(Long.MIN_VALUE);
        // Ids and recVersion differ (9 and 2 against Long.MIN_VALUE), yet the two partitions must
        // be equal.
        assertThat(built).isEqualTo(partition);
    }
}
