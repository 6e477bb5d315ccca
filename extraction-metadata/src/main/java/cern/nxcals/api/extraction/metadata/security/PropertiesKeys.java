package cern.nxcals.api.extraction.metadata.security;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Keys of the client settings read through ConfigHolder.
 */
@Getter
@RequiredArgsConstructor
public enum PropertiesKeys {
    /**
     * Address of the metadata service, e.g. http://localhost:19093.
     */
    SERVICE_URL_CONFIG("service.url"),
    SERVICE_CONNECT_TIMEOUT_CONFIG("service.connect.timeout"),
    SERVICE_READ_TIMEOUT_CONFIG("service.read.timeout");

    private final String pathInProperties;
}
