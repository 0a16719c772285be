package com.ai.ipu.push.mgmt.util;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads push-server addresses from ZooKeeper nodes named "host:mqttPort".
 */
public class IpUtil {

    private IpUtil() {
    }

    private static String[] hostAndPort(String path) {
        return path.substring(path.lastIndexOf('/') + 1).split(":");
    }

    public static InetSocketAddress getSocketAddrWithZK(String path) {
        String[] hostAndPort = hostAndPort(path);
        // A port that is not a number throws NumberFormatException, and one outside 0 to 65535
        // throws IllegalArgumentException.
        return new InetSocketAddress(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
    }

    /**
     * The host and mqttPort of the node's name, with the fields of its one-line JSON data.
     */
    public static Map<String, String> getAddressDataWithZK(String path, byte[] data) {
        String[] hostAndPort = hostAndPort(path);
        Map<String, String> addrData = new HashMap<String, String>();
        addrData.put("host", hostAndPort[0]);
        addrData.put("mqttPort", hostAndPort[1]);
        if (data != null && data.length > 0) {
            // Data that is not a JSON object throws JSONException.
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            for (String key : json.keySet()) {
                // The JSON fields are put after host and mqttPort, so fields of those names
                // replace them. Numbers become strings, so 8080 becomes "8080".
                addrData.put(key, String.valueOf(json.get(key)));
            }
        }
        return addrData;
    }

    /**
     * Whether the load-balance list holds an entry with this host and mqttPort, and httpPort when
     * it is not null.
     */
    public static boolean isExistInDetectAddress(String host, String mqttPort, String httpPort) {
        // A null httpPort matches any entry's httpPort, including a missing one.
        for (Map<String, String> pushServer : LoadBalanceManager.takePushServerListWithZK()) {
            if (host.equals(pushServer.get("host")) && mqttPort.equals(pushServer.get("mqttPort"))
                    && (httpPort == null || httpPort.equals(pushServer.get("httpPort")))) {
                return true;
            }
        }
        return false;
    }
}
