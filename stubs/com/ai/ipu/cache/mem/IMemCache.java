package com.ai.ipu.cache.mem;

import com.ai.ipu.cache.ICache;

/**
 * Stand-in for the maker's cache library: a named cache whose entries expire.
 */
public interface IMemCache extends ICache {

    void put(String key, Object value, int secondTimeout) throws Exception;
}
