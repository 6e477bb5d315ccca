package cern.nxcals.api.extraction.metadata;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.Optional;
import java.util.Set;

/**
 * Finds domain objects by a condition built with the query builder Q.
 */
public interface Queryable<T, Q extends QBuilder<Q>> {

    Set<T> findAll(Condition<Q> condition);

    /**
     * Empty when nothing matches; IllegalStateException when more than one object matches.
     */
    Optional<T> findOne(Condition<Q> condition);
}
