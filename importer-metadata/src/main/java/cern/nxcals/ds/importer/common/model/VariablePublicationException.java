package cern.nxcals.ds.importer.common.model;

import lombok.Getter;

/**
 * The records of one variable could not be published; carries the variable's name so that it can be
 * locked.
 */
@Getter
public class VariablePublicationException extends RuntimeException {
    private final String variableName;

    public VariablePublicationException(String variableName, Throwable cause) {
        super("Cannot publish records of variable " + variableName + ": " + cause.getMessage(), cause);
        this.variableName = variableName;
    }
}
