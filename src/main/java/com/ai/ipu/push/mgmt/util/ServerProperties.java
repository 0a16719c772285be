package com.ai.ipu.push.mgmt.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of this management server from server.properties on the class path; a system property
 * of the same name overrides each.
 */
public class ServerProperties {

    private static final Properties properties = new Properties();

    static {
        // Any failure here fails class initialization, and every later use of the class then
        // throws NoClassDefFoundError.
        try (InputStream in = ServerProperties.class.getClassLoader().getResourceAsStream("server.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("server.properties cannot be read", e);
        }
    }

    private ServerProperties() {
    }

    private static String get(String key) {
        // The system property wins, and a key found in neither place gives null.
        return System.getProperty(key, properties.getProperty(key));
    }

    public static String getServerIp() {
        return get("serverIp");
    }

    public static String getServerPort() {
        return get("serverPort");
    }

    public static String getPushServerRegistry() {
        return get("pushServerRegistry");
    }
}
