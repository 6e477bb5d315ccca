package cern.nxcals.ds.importer.metadata.variable.model;

import cern.nxcals.api.domain.VariableDeclaredType;

import lombok.Builder;
import lombok.Value;

/**
 * A requested change of a variable: rename (oldName to newName), unit, description and type. Equal
 * names mean no rename. A change built by the program itself has no changeId.
 */
@Value
@Builder
public class VariableChange {
    Long changeId;
    String oldName;
    String newName;
    String unit;
    String description;
    String datatype;
    VariableDeclaredType declaredType;
}
