/*
 * Logs each cache event that carries data, then routes added, removed and updated events of a
 * child or tree cache to the matching abstract method. The cast to T is unchecked, so T must match
 * the attached cache's event type.
 */
package com.ai.ipu.zk.listener;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;

/**
 * Stand-in for the maker's ZooKeeper library: hands the added, removed and updated events of a
 * PathChildrenCache or a TreeCache on to the three methods; other events are ignored. Each event
 * is logged.
 *
 * @param <T> the event type of the cache that the watcher is attached to
 */
public abstract class AbstractEventWatcher<T> implements PathChildrenCacheListener, TreeCacheListener {

    private static final ILogger log = IpuLoggerFactory.createLogger(AbstractEventWatcher.class);

    public abstract void addListener(T event);

    public abstract void removeListener(T event);

    public abstract void changeListener(T event);

    @Override
    @SuppressWarnings("unchecked")
    public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) {
        log(event.getType(), event.getData());
        switch (event.getType()) {
            case CHILD_ADDED:
                addListener((T) event);
                break;
            case CHILD_REMOVED:
                removeListener((T) event);
                break;
            case CHILD_UPDATED:
                changeListener((T) event);
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void childEvent(CuratorFramework client, TreeCacheEvent event) {
        log(event.getType(), event.getData());
        switch (event.getType()) {
            case NODE_ADDED:
                addListener((T) event);
                break;
            case NODE_REMOVED:
                removeListener((T) event);
                break;
            case NODE_UPDATED:
                changeListener((T) event);
                break;
            default:
                break;
        }
    }

    private static void log(Object type, ChildData data) {
        if (data != null) {
            log.info(type + " " + data.getPath() + " " + (data.getData() == null ? "" : new String(data.getData(), StandardCharsets.UTF_8)));
        }
    }
}
