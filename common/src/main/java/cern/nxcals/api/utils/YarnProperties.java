package cern.nxcals.api.utils;

import java.util.Map;

/**
 * This is for optional properties set according to info from YARN through Yarn API.
 */
@FunctionalInterface
public interface YarnProperties {

    /**
     * Obtain custom properties from YARN.
     * @return properties
     */
    Map<String,String> getProperties();
}
