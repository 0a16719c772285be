package com.ai.ipu.cache;

import com.ai.ipu.cache.mem.IMemCache;
import com.ai.ipu.server.config.MobileConfig;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;

/**
 * Stand-in for the maker's cache library: named caches kept in one memcached server (the setting
 * "memcachedAddress"), shared by every process that uses it. An entry's key is prefixed with the
 * cache name.
 */
public class CacheFactory {

    public enum CacheType {
        wadeMem
    }

    private static MemcachedClient client;

    private CacheFactory() {
    }

    public static synchronized ICache getCache(CacheType type, final String cacheName) throws Exception {
        if (client == null) {
            client = new MemcachedClient(AddrUtil.getAddresses(MobileConfig.getValue("memcachedAddress", "127.0.0.1:11211")));
        }
        final MemcachedClient memcached = client;
        return new IMemCache() {
            @Override
            public Object get(String key) {
                return memcached.get(cacheName + ":" + key);
            }

            @Override
            public void put(String key, Object value, int secondTimeout) throws Exception {
                memcached.set(cacheName + ":" + key, secondTimeout, value).get();
            }
        };
    }
}
