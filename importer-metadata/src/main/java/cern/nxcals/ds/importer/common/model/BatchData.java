package cern.nxcals.ds.importer.common.model;

import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * The data of one batch under its id. Equality uses only the id, so a batch rebuilt with the same id
 * and other data stays the same batch.
 */
@Getter
@ToString
@RequiredArgsConstructor
@EqualsAndHashCode(of = "id")
public class BatchData<T> {
    private final long id;
    @NonNull
    private final Collection<T> data;
}
