package cern.nxcals.common.utils;

/**
 * Client settings by key (for example service.url). A JVM system property of the same key wins,
 * then an environment variable named after the key in upper case with dots as underscores
 * (SERVICE_URL); otherwise the caller's default is used.
 */
public final class ConfigHolder {

    private ConfigHolder() {
    }

    public static String getString(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key.toUpperCase().replace('.', '_'));
        }
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    public static int getInt(String key, int defaultValue) {
        String value = getString(key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
