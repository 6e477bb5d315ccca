package cern.nxcals.ds.importer.metadata.hierarchy.exception;

/**
 * Unchecked; thrown when a hierarchy cannot be registered because its parent is not registered.
 */
public class UnregisteredHierarchyParentException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnregisteredHierarchyParentException(String msg) {
        super(msg);
    }
}
