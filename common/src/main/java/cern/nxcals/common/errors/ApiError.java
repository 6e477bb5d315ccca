package cern.nxcals.common.errors;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The JSON body a service answers with when a call fails. A repeatable error may succeed when the
 * call is made again; any other one will not.
 */
@Value
@Builder
@Jacksonized
public class ApiError {
    String message;
    boolean repeatable;
}
