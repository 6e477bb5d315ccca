package cern.nxcals.api.config;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Spark settings, bound from the spark-prefixed configuration: the application name, the master
 * and any further Spark properties by their full key.
 */
@Data
public class SparkProperties {
    private String appName;
    private String masterType;
    private Map<String, String> properties = new HashMap<>();
}
