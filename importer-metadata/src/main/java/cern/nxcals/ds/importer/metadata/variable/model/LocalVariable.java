package cern.nxcals.ds.importer.metadata.variable.model;

import cern.nxcals.api.domain.VariableDeclaredType;
import cern.nxcals.ds.importer.common.model.VariableStatus;

import lombok.Builder;
import lombok.Data;

/**
 * A variable as the local database holds it. The status is mutable: registration and verification
 * set it, and the DAO writes back the variables whose status changed.
 */
@Data
@Builder
public class LocalVariable {
    private long id;
    private String name;
    private String owner;
    private String unit;
    private String description;
    private String source;
    private VariableStatus status;
    private VariableDeclaredType declaredType;
}
