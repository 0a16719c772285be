package com.ai.ipu.zk.impl;

import com.ai.ipu.zk.util.OperType;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;

/**
 * Stand-in for the maker's ZooKeeper library: a started Curator client.
 */
public class CuratorClient {

    private final CuratorFramework framework;

    public CuratorClient(CuratorFramework framework) {
        this.framework = framework;
    }

    /**
     * Starts a cache of the children of the folder of type (or of its sub folder, when subPath is
     * not null) that feeds the watcher.
     */
    public void addPathCacheListener(OperType type, String subPath, boolean cacheData, PathChildrenCacheListener watcher) throws Exception {
        String path = subPath == null ? type.getPath() : type.getPath() + "/" + subPath;
        PathChildrenCache cache = new PathChildrenCache(framework, path, cacheData);
        cache.getListenable().addListener(watcher);
        cache.start();
    }
}
