package com.ai.ipu.cache;

/**
 * Stand-in for the maker's cache library: a named cache.
 */
public interface ICache {

    Object get(String key) throws Exception;
}
