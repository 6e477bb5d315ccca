/*
 * Builds query conditions for metadata service searches: entities, variables and hierarchies by
 * name or path, many variables at once from hierarchy variables, and variable changelogs by
 * variable id and an old/new name pair. VariableRegistrationService passes these conditions to the
 * services' findOne and findAll.
 */
package cern.nxcals.ds.importer.metadata.query;

import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.api.extraction.metadata.queries.Hierarchies;
import cern.nxcals.api.extraction.metadata.queries.VariableChangelogs;
import cern.nxcals.api.extraction.metadata.queries.Variables;
import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.List;

public interface ConditionBuilder {
    Condition<Entities> createEntityCondition(String name);
    Condition<Variables> createVariableCondition(String name);
    Condition<Variables> createManyVariablesCondition(List<HierarchyVariable> hierarchyVariables);
    Condition<Hierarchies> createHierarchyCondition(String path);
    Condition<VariableChangelogs> createVariableChangeCondition(long variableId, String oldName, String newName);
}
