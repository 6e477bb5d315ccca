package cern.nxcals.common.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * The one ObjectMapper the clients share. Instants travel as ISO-8601 text and unknown properties
 * are skipped, so a newer service can add fields.
 */
public final class GlobalObjectMapperProvider {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private GlobalObjectMapperProvider() {
    }

    public static ObjectMapper get() {
        return MAPPER;
    }
}
