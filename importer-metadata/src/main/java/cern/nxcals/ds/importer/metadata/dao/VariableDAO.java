/*
 * Contract for the importer's own store of variable data. It covers reading pending variable
 * changes and recording their outcome, listing variables still to register and those already
 * registered, checking whether a name is active, deleting obsolete names, and stamping a change id
 * with an instant.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

public interface VariableDAO {
    Collection<VariableChange> getVariableChanges();
    void updateVariableChanges(Collection<VariableUpdate> varChanges);
    List<LocalVariable> getVariablesToRegister();
    void updateRegisteredVariables(Collection<LocalVariable> variables);
    List<LocalVariable> getRegisteredVariables();
    void updateRegisteredVariablesAsRegisteredEntities(List<LocalVariable> variables);
    boolean isVariableActive(String variableName);
    boolean deleteObsoleteVariable(String variableName);
    void insertVariableNameStamp(Long changeId, Instant variableNameStamp);
}
