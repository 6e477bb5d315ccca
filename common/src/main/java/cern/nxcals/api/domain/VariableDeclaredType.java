package cern.nxcals.api.domain;

/**
 * The kind of values a variable declares: numbers or text.
 */
public enum VariableDeclaredType {
    NUMERIC, TEXT
}
