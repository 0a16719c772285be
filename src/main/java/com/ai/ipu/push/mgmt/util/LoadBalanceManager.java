package com.ai.ipu.push.mgmt.util;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.mgmt.detect.ServerDetectManager;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The load-balance list of push servers: one map per server with host, mqttPort and the fields
 * of its ZooKeeper node.
 */
public class LoadBalanceManager {

    protected static final transient ILogger log = IpuLoggerFactory.createLogger(LoadBalanceManager.class);

    /**
     * Writes copy the array, so loops over the list, such as the one in unregisterPushServer, see
     * a snapshot and may remove entries while they iterate.
     */
    private static CopyOnWriteArrayList<Map<String, String>> pushServerList = new CopyOnWriteArrayList<Map<String, String>>();

    private LoadBalanceManager() {
    }

    // 负载均衡列表本身
    public static CopyOnWriteArrayList<Map<String, String>> takePushServerListWithZK() {
        // This is the live list and not a copy, so callers that clear or change it change the load
        // balancing.
        return pushServerList;
    }

    public static void setPushServerListWithZK(List<Map<String, String>> list) {
        // Duplicates are kept, so registering one server twice gives two entries.
        // unregisterPushServer removes both.
        pushServerList.addAll(list);
        log.info("加入负载均衡列表:" + list);
    }

    /**
     * Drops the entries whose host and mqttPort match the address; a null address matches nothing.
     */
    public static void unregisterPushServer(InetSocketAddress address) {
        if (address == null) {
            return;
        }
        String port = String.valueOf(address.getPort());
        for (Map<String, String> pushServer : pushServerList) {
            if (address.getHostString().equals(pushServer.get("host")) && port.equals(pushServer.get("mqttPort"))) {
                pushServerList.remove(pushServer);
                log.info("移出负载均衡列表:" + pushServer);
            }
        }
    }

    /**
     * The MQTT probe lost the server: it leaves the load-balance list and the probe set until it
     * registers again.
     */
    public static void detectorPushServer(InetSocketAddress address) {
        unregisterPushServer(address);
        ServerDetectManager.removeDetectAddress(address);
    }
}
