package cern.nxcals.api.domain;

import java.util.Map;

import lombok.NonNull;
import lombok.Value;

/**
 * Key values of a record (its entity or partition keys) by field name.
 */
@Value
public class KeyValues {
    @NonNull
    Map<String, Object> keyValues;
}
