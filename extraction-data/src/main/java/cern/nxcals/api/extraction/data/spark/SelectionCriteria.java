package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.TimeWindow;

import java.util.Set;

import lombok.NonNull;
import lombok.Value;

/**
 * The rows a read keeps: those of the entities, stamped within the window (by the system's time key).
 */
@Value
public class SelectionCriteria {
    @NonNull
    SystemSpec systemSpec;
    @NonNull
    Set<Long> entityIds;
    @NonNull
    TimeWindow timeWindow;
}
