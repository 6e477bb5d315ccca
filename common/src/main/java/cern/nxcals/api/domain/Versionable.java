package cern.nxcals.api.domain;

/**
 * A domain object whose stored record carries a version.
 */
public interface Versionable {
    long getRecVersion();
}
