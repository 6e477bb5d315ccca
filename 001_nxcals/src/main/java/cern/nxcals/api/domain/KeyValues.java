package cern.nxcals.api.domain;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Key values of a record (its entity or partition keys) by field name.
 */
@Value
@Builder
@Jacksonized
@AllArgsConstructor
public class KeyValues {
    @NonNull
    Map<String, Object> keyValues;
}
