/*
 * Runs the registry watchers against an in-process ZooKeeper, while a second Curator client
 * creates, updates and deletes push-server nodes. The test checks that each change adds, changes
 * or removes the matching probe-set and load-balance entries. The first test goes through
 * Listener.addListener and nodes under /push/server. The second attaches PushServerTreeWatcher to
 * its own TreeCache over /tree.
 */
package com.ai.ipu.push.mgmt.event.watcher;

import static com.ai.ipu.push.mgmt.PushServerFixture.entries;
import static com.ai.ipu.push.mgmt.PushServerFixture.nodeData;
import static com.ai.ipu.push.mgmt.PushServerFixture.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.push.mgmt.detect.ServerDetectManager;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WatcherTest {

    private static TestingServer zookeeper;

    private static CuratorFramework client;

    /**
     * Nothing clears this set between tests, so each test uses addresses of its own.
     */
    private static final Set<InetSocketAddress> probed = ServerDetectManager.takeDetectAddresses();

    @BeforeAll
    static void startZooKeeper() throws Exception {
        zookeeper = new TestingServer();
        // This must come before the first getZkClient call, because the factory reads zkAddress
        // only once and keeps the client it built then.
        System.setProperty("zkAddress", zookeeper.getConnectString());
        // RetryOneTime(100) retries a failed operation once, after 100 ms.
        client = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100));
        client.start();
    }

    @AfterAll
    static void stopZooKeeper() throws Exception {
        client.close();
        zookeeper.close();
    }

    @Test
    void registeredPushServersFollowTheirNodes() throws Exception {
        Listener.addListener();
        InetSocketAddress first = new InetSocketAddress("127.0.0.1", 3001);
        InetSocketAddress second = new InetSocketAddress("127.0.0.1", 3002);
        // The fresh server has no /push/server node yet, so the first create builds the parents
        // and the second can skip that.
        client.create().creatingParentsIfNeeded().forPath("/push/server/127.0.0.1:3001", nodeData("8090"));
        client.create().forPath("/push/server/127.0.0.1:3002", nodeData("8090"));
        until("both servers", () -> entries(first).size() == 1 && entries(second).size() == 1);
        assertTrue(probed.contains(first) && probed.contains(second));

        client.setData().forPath("/push/server/127.0.0.1:3001", nodeData("8091"));
        // get(0) reads 8091 only if the update left the new data in the first entry for this
        // address.
        until("changed data", () -> "8091".equals(entries(first).get(0).get("mgmtPort")));

        // Deleting one node must leave the other server's entry and probe slot in place.
        client.delete().forPath("/push/server/127.0.0.1:3001");
        until("removal", () -> !probed.contains(first));
        assertEquals(0, entries(first).size());
        assertEquals(1, entries(second).size());
        assertTrue(probed.contains(second));
    }

    @Test
    void treeWatcherTakesLeavesNamedHostAndPortOnly() throws Exception {
        // The same host and port under two folders gives one entry, which the first delete removes.
        InetSocketAddress leaf = new InetSocketAddress("127.0.0.3", 1001);
        client.create().creatingParentsIfNeeded().forPath("/tree/a/127.0.0.3:1001", nodeData("8090"));
        client.create().creatingParentsIfNeeded().forPath("/tree/b/127.0.0.3:1001", nodeData("8090"));
        client.create().creatingParentsIfNeeded().forPath("/tree/127.0.0.2:1000/127.0.0.4:1002", nodeData("8090"));
        // A name with three colon-separated parts is not host:port, so it must be skipped.
        client.create().forPath("/tree/127.0.0.5:1003:9", nodeData("8090"));
        TreeCache cache = TreeCache.newBuilder(client, "/tree").build();
        CountDownLatch initialized = new CountDownLatch(1);
        cache.getListenable().addListener(new PushServerTreeWatcher());
        // Listeners are added before start, so they receive the initial NODE_ADDED events.
        // INITIALIZED arrives after those events, which lets the asserts that follow await see
        // their results.
        cache.getListenable().addListener((c, event) -> {
            if (event.getType() == TreeCacheEvent.Type.INITIALIZED) {
                initialized.countDown();
            }
        });
        cache.start();
        assertTrue(initialized.await(10, TimeUnit.SECONDS));
        assertTrue(probed.contains(leaf));
        assertEquals(1, entries(leaf).size());
        assertFalse(probed.contains(new InetSocketAddress("127.0.0.2", 1000)));
        assertFalse(probed.contains(new InetSocketAddress("127.0.0.5", 1003)));

        client.delete().forPath("/tree/a/127.0.0.3:1001");
        until("leaf removal", () -> !probed.contains(leaf));
        assertEquals(0, entries(leaf).size());
        // Closing the cache stops its events. The nodes are discarded with the server in
        // stopZooKeeper.
        cache.close();
    }
}
