package com.ai.ipu.server.config;

/**
 * Stand-in for the maker's configuration library: a setting is the system property of that name.
 */
public class MobileConfig {

    private MobileConfig() {
    }

    public static String getValue(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
