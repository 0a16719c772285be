/*
 * Drives ServerDetectManager's MQTT and HTTP probes against loopback servers. It then checks the
 * probe set, the load-balance entries and the owner recorded in the shared memcached cache. Each
 * MQTT case seeds the owner entry, registers a single push server and starts one probe. The
 * effects of a probe land on other threads, so each check waits through until rather than
 * asserting at once.
 */
package com.ai.ipu.push.mgmt.detect;

import static com.ai.ipu.push.mgmt.PushServerFixture.closedPort;
import static com.ai.ipu.push.mgmt.PushServerFixture.entries;
import static com.ai.ipu.push.mgmt.PushServerFixture.register;
import static com.ai.ipu.push.mgmt.PushServerFixture.registerOnly;
import static com.ai.ipu.push.mgmt.PushServerFixture.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.mem.IMemCache;
import com.ai.ipu.push.mgmt.paho.PahoMqttClient;
import com.ai.ipu.push.mgmt.util.PushMgmtConstant;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * Probes against the mosquitto and memcached that .ci/run starts on loopback.
 */
class ServerDetectManagerTest {

    private final Set<InetSocketAddress> probed = ServerDetectManager.takeDetectAddresses();

    private static IMemCache owners() throws Exception {
        return (IMemCache) CacheFactory.getCache(CacheFactory.CacheType.wadeMem, PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
    }

    private static String owner(InetSocketAddress address) {
        // Wrapping the checked exception lets the BooleanSupplier lambdas passed to until call
        // this.
        try {
            // The key is the push server's address. The value is the host:port of the management
            // server that owns its probe.
            return (String) owners().get("127.0.0.1:" + address.getPort());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Probes only this push server over MQTT, with owner (empty: none) in the shared cache.
     */
    private static void detectByMqtt(InetSocketAddress address, String owner) throws Exception {
        // The owner is stored for 60 seconds before registering and probing, so the probe can read
        // it.
        owners().put("127.0.0.1:" + address.getPort(), owner, 60);
        registerOnly(address);
        ServerDetectManager.executeDetectByMqtt();
    }

    @Test
    void mqttProbeOfReachableBrokerRecordsThisServerAsOwnerAndReconnectsOnceLost() throws Exception {
        InetSocketAddress broker = new InetSocketAddress("127.0.0.1", 1883);
        detectByMqtt(broker, "");
        until("owner entry", () -> "127.0.0.1:8090".equals(owner(broker)));
        assertTrue(probed.contains(broker));
        assertEquals(1, entries(broker).size());

        // The broker drops the probe's connection when another client takes its client ID.
        PahoMqttClient taker = new PahoMqttClient("127.0.0.1:1883", "mqttDetect" + (broker.hashCode() & 0xFFFFFFF));
        // This works only while the ID equals the one the probe connected with: mqttDetect plus
        // the address hash masked to 28 bits.
        taker.connect();
        until("lost connection drop", () -> !probed.contains(broker));
        // Now the owner is this server itself, so the new probe connects under the same ID, and
        // the broker in turn drops taker.
        detectByMqtt(broker, "127.0.0.1:8090");
        until("new probe connection", () -> !taker.isConnected());
        taker.close();
        // A one-second expiry clears the owner entry, so later runs start with no owner for port
        // 1883.
        owners().put("127.0.0.1:1883", "", 1);
    }

    @Test
    void mqttProbeDropsServerWhereNoBrokerListens() throws Exception {
        InetSocketAddress closed = closedPort();
        // With no broker listening, the connection fails. The probe then drops both the probe-set
        // entry and the load-balance entry.
        detectByMqtt(closed, "");
        until("probe set drop", () -> !probed.contains(closed));
        assertEquals(0, entries(closed).size());
    }

    @Test
    void mqttProbeBacksOffWhenAnotherServerOwnsIt() throws Exception {
        // No broker listens here: a connection attempt would drop the load-balance entry too.
        InetSocketAddress owned = closedPort();
        // A different owner makes the probe back off without connecting. The server leaves the
        // probe set, but its single entry and the stored owner stay as they were.
        detectByMqtt(owned, "127.0.0.1:8091");
        until("probe set drop", () -> !probed.contains(owned));
        assertEquals(1, entries(owned).size());
        assertEquals("127.0.0.1:8091", owner(owned));
    }

    @Test
    void httpProbeKeepsAnsweringServerAndDropsClosedPort() throws Exception {
        AtomicBoolean asked = new AtomicBoolean();
        // The handler answers 404 with no body, and the server must still keep its entry, so any
        // HTTP answer counts as alive.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/push", exchange -> {
            asked.set(true);
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        http.start();
        InetSocketAddress answering = new InetSocketAddress("127.0.0.1", http.getAddress().getPort());
        InetSocketAddress closed = closedPort();
        registerOnly(answering);
        // registerOnly empties the state once, then register adds the closed port, so a single
        // executeDetectByHttp call probes both servers.
        register(closed);

        ServerDetectManager.executeDetectByHttp();
        until("closed port drop", () -> entries(closed).isEmpty());
        until("request", asked::get);
        // The pause gives a late drop of the answering server time to happen before its entry is
        // counted.
        Thread.sleep(500);
        assertEquals(1, entries(answering).size());
        http.stop(0);
    }
}
