/*
 * Contract for creating, updating and deleting variables, either one at a time or in batches
 * passed as sets.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.metadata.queries.Variables;

import java.util.Set;

public interface VariableService extends Queryable<Variable, Variables> {

    Variable create(Variable variable);

    Variable update(Variable variable);

    Set<Variable> createAll(Set<Variable> variables);

    Set<Variable> updateAll(Set<Variable> variables);

    void delete(long variableId);

    /**
     * Deletes by id set, whereas createAll and updateAll take whole variables.
     */
    void deleteAll(Set<Long> ids);
}
