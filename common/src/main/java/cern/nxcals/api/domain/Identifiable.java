package cern.nxcals.api.domain;

/**
 * A domain object stored with an id.
 */
public interface Identifiable {
    long getId();
}
