package com.ai.ipu.zk.util;

/**
 * Stand-in for the maker's ZooKeeper library: the folders that the ZooKeeper client watches.
 */
public enum OperType {
    Server("/push/server");

    private final String path;

    OperType(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
