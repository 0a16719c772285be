/*
 * Starts one Curator client on the first call and returns it to every caller.
 */
package com.ai.ipu.zk;

import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.zk.impl.CuratorClient;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * Stand-in for the maker's ZooKeeper library: one started Curator client for the ZooKeeper at the
 * setting "zkAddress".
 */
public class ZkClientFactory {

    private static CuratorClient zkClient;

    private ZkClientFactory() {
    }

    public static synchronized CuratorClient getZkClient(String name) {
        if (zkClient == null) {
            CuratorFramework framework = CuratorFrameworkFactory.newClient(
                    MobileConfig.getValue("zkAddress", "127.0.0.1:2181"), new ExponentialBackoffRetry(1000, 3));
            framework.start();
            zkClient = new CuratorClient(framework);
        }
        return zkClient;
    }
}
