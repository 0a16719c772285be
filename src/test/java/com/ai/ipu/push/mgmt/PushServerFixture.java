/*
 * Test helpers that fill the probe set and the load-balance list the same way the registry
 * watchers do, and read back one server's entries. They also find a free loopback port and poll
 * for results that other threads produce. Both collections are static and shared by every test, so
 * registerOnly empties them before registering.
 */
package com.ai.ipu.push.mgmt;

import static org.junit.jupiter.api.Assertions.fail;

import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.mgmt.util.IpUtil;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: push servers registered the way the watchers do it, their load-balance entries,
 * and waiting for what other threads do.
 */
public final class PushServerFixture {

    private PushServerFixture() {
    }

    public static byte[] nodeData(String mgmtPort) {
        return ("{\"httpPort\":\"8080\",\"mgmtHost\":\"127.0.0.1\",\"mgmtPort\":\"" + mgmtPort + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Forgets every push server, then registers this one as the path watcher does.
     */
    public static void registerOnly(InetSocketAddress address) {
        // Emptying both collections first keeps servers left over from earlier tests out of the
        // assertions.
        ServerDetectManager.takeDetectAddresses().clear();
        LoadBalanceManager.takePushServerListWithZK().clear();
        register(address);
    }

    public static void register(InetSocketAddress address) {
        ServerDetectManager.addDetectAddress(address);
        // The last path segment is host:port, which is the form IpUtil splits into host and
        // mqttPort.
        String path = "/push/server/" + address.getHostString() + ":" + address.getPort();
        // setPushServerListWithZK appends without checking for duplicates, so registering one
        // address twice gives two entries.
        LoadBalanceManager.setPushServerListWithZK(Collections.singletonList(IpUtil.getAddressDataWithZK(path, nodeData("8090"))));
    }

    /**
     * The load-balance entries of the push server at this address.
     */
    public static List<Map<String, String>> entries(InetSocketAddress address) {
        List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
        for (Map<String, String> pushServer : LoadBalanceManager.takePushServerListWithZK()) {
            // Matches the way unregisterPushServer does: by host string and by the port as decimal
            // text.
            if (address.getHostString().equals(pushServer.get("host")) && String.valueOf(address.getPort()).equals(pushServer.get("mqttPort"))) {
                entries.add(pushServer);
            }
        }
        return entries;
    }

    /**
     * A loopback address where nothing listens.
     */
    public static InetSocketAddress closedPort() throws IOException {
        // Port 0 makes the system pick a free port. The socket closes when the try ends, so
        // nothing listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return new InetSocketAddress("127.0.0.1", socket.getLocalPort());
        }
    }

    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // 200 polls 50 ms apart wait about 10 seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
