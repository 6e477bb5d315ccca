package cern.nxcals.api.extraction.metadata.feign;

import java.util.Set;

/**
 * A client that finds objects by a condition given as RSQL text.
 */
public interface FeignQuerySupport<T> {
    Set<T> findAll(String condition);
}
