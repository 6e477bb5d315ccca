package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.extraction.metadata.feign.FeignBuilderProvider;
import cern.nxcals.api.extraction.metadata.security.PropertiesKeys;
import cern.nxcals.common.utils.ConfigHolder;

/**
 * Builds Feign clients against the metadata service whose address the service.url setting gives
 * (default http://localhost:19093). Timeouts come from FeignBuilderProvider.
 */
abstract class AbstractClientFactory {
    static final String DEFAULT_SERVICE_URL = "http://localhost:19093";

    protected <T> T createServiceFor(Class<T> clientType) {
        String url = ConfigHolder.getString(PropertiesKeys.SERVICE_URL_CONFIG.getPathInProperties(),
                DEFAULT_SERVICE_URL);
        return FeignBuilderProvider.INSTANCE.get().target(clientType, url);
    }
}
