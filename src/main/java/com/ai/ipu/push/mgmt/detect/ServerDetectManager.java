/*
 * Keeps one shared set of push server addresses to probe and runs a round of probes over it, by
 * HTTP or by MQTT, with each target probed on its own daemon thread. The ZooKeeper watchers call
 * `addDetectAddress` and `removeDetectAddress`, and any real change raises a flag, so the HTTP
 * round rebuilds its URL-to-address map only when the set has changed. An HTTP failure unregisters
 * the server from `LoadBalanceManager`. An MQTT success records in the route cache that this
 * management server (its ip:port) holds the probe for that push server, and an MQTT failure hands
 * the address to `LoadBalanceManager.detectorPushServer`. Each round starts its threads and
 * returns without waiting for them.
 */
package com.ai.ipu.push.mgmt.detect;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.mem.IMemCache;
import com.ai.ipu.push.mgmt.detect.impl.HttpDetector;
import com.ai.ipu.push.mgmt.detect.impl.MqttDetector;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import com.ai.ipu.push.mgmt.util.PushMgmtConstant;
import com.ai.ipu.push.mgmt.util.ServerProperties;
import com.ai.ipu.server.config.MobileConfig;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServerDetectManager {

    protected static final transient ILogger log = IpuLoggerFactory.createLogger(ServerDetectManager.class);

    /**
     * A copy-on-write set, so a probe round iterating it sees a fixed snapshot while watcher
     * threads add or remove addresses; adding a duplicate is ignored.
     */
    private static Set<InetSocketAddress> detectAddresses = new CopyOnWriteArraySet<InetSocketAddress>();

    /**
     * Starts false and is raised only by an actual add or remove; only the HTTP round clears it.
     */
    private static AtomicBoolean isDetectChanged = new AtomicBoolean(false);

    /**
     * Replaced with a new map on each rebuild, never cleared, so a callback from an earlier round
     * still holds the map it was built from.
     */
    private static Map<String, InetSocketAddress> detectUrlsMap = new ConcurrentHashMap<String, InetSocketAddress>();

    /**
     * Both detectors are created on the first round of their kind and then reused by every later
     * round.
     */
    private static HttpDetector httpDetector;

    private static MqttDetector mqttDetector;

    // 探测目标推送服务
    public static Set<InetSocketAddress> takeDetectAddresses() {
        // Returns the live set, not a copy, so callers iterate the same set that the watchers
        // change.
        return detectAddresses;
    }

    public static void addDetectAddress(InetSocketAddress address) {
        // `add` returns false for an address already present, so a duplicate leaves the flag
        // untouched; `remove` below works the same way for an absent address.
        if (detectAddresses.add(address)) {
            setDetectChanged(true);
        }
    }

    public static void removeDetectAddress(InetSocketAddress address) {
        if (detectAddresses.remove(address)) {
            setDetectChanged(true);
        }
    }

    private static boolean isDetectChanged() {
        return isDetectChanged.get();
    }

    private static void setDetectChanged(boolean changed) {
        isDetectChanged.set(changed);
    }

    public static void executeDetectByHttp() {
        // Uses "/push" as the default context path.
        executeDetectByHttp("/push");
    }

    public static void executeDetectByHttp(final String contextPath) {
        if (httpDetector == null) {
            httpDetector = new HttpDetector();
        }

        if (isDetectChanged()) {
            // Cleared before the addresses are read, so a change arriving during the rebuild
            // raises the flag again and is picked up next round.
            setDetectChanged(false);
            detectUrlsMap = new ConcurrentHashMap<String, InetSocketAddress>();
            Set<InetSocketAddress> addresses = takeDetectAddresses();
            for (InetSocketAddress address : addresses) {
                String host = address.getAddress().getHostAddress();
                int port = address.getPort();
                String url;
                if ("http://".startsWith(host)) {
                    url = host + ":" + port + contextPath;
                } else {
                    url = "http://" + host + ":" + port + contextPath;
                }
                detectUrlsMap.put(url, address);
            }
        }

        // This round's map: a failure callback looks its address up here, even after a rebuild.
        final Map<String, InetSocketAddress> urlsMap = detectUrlsMap;
        Set<String> urls = urlsMap.keySet();
        for (final String url : urls) {
            // Each URL gets its own thread, and the method returns without waiting for any probe
            // to finish.
            Thread detectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    httpDetector.detect(url, new IServerDetector.DetectorCallback() {
                        @Override
                        public void successed(String result) {
                            log.debug("[" + url + "]探测成功");
                        }

                        @Override
                        public void failed(Throwable e) {
                            log.error("[" + url + "]探测失败:" + e.getMessage());
                            // Looks up the address by the URL, then removes that server from the
                            // load balancer.
                            LoadBalanceManager.unregisterPushServer(urlsMap.get(url));
                        }
                    });
                }
            });
            // Daemon threads, so pending probes do not keep the JVM running.
            detectThread.setDaemon(true);
            detectThread.start();
        }
    }

    // 如果有多个管理服务，那么针对推送服务的探测权利在多个管理服务之间均等竞争
    public static void executeDetectByMqtt() {
        if (mqttDetector == null) {
            mqttDetector = new MqttDetector();
        }
        // Iterates the live set. An address that `MqttDetector` removes during this round stays in
        // the snapshot being iterated.
        final Set<InetSocketAddress> addresses = takeDetectAddresses();
        log.debug(ServerProperties.getServerPort() + "探测可用MQTT服务列表:" + addresses);
        for (final InetSocketAddress address : addresses) {
            Thread detectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mqttDetector.detect(address, new IServerDetector.DetectorCallback() {
                        @Override
                        public void successed(String result) {
                            try {
                                // Writes this server's ip:port under the push server's host:port
                                // key. `MqttDetector` reads this entry to tell whether another
                                // management server holds the probe.
                                IMemCache cache = (IMemCache) CacheFactory.getCache(CacheFactory.CacheType.wadeMem, PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
                                String key = address.getAddress().getHostAddress() + ":" + address.getPort();
                                // The timeout is in seconds. A non-numeric setting throws here,
                                // and the catch below skips the cache write, but the success is
                                // still logged.
                                int secondTimeout = Integer.valueOf(MobileConfig.getValue("detectorExpireTime", "18000"));// 最长5小时
                                cache.put(key, ServerProperties.getServerIp() + ":" + ServerProperties.getServerPort(), secondTimeout);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            log.debug(ServerProperties.getServerPort() + "[" + address + "]探测成功");
                        }

                        @Override
                        public void failed(Throwable e) {
                            log.error(ServerProperties.getServerPort() + "[" + address + "]探测失败:" + e.getMessage());
                            // A failure reaches this callback either from an exception during
                            // `detect` or later from a lost connection on the client.
                            LoadBalanceManager.detectorPushServer(address);
                        }
                    });
                }
            });
            detectThread.setDaemon(true);
            detectThread.start();
        }
    }
}
