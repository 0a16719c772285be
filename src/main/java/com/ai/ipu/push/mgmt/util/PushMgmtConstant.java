/*
 * Names the shared cache that records which management server probes each push server.
 */
package com.ai.ipu.push.mgmt.util;

public class PushMgmtConstant {

    private PushMgmtConstant() {
    }

    // 推送服务探测归属缓存
    public static final String CACHE_PUSH_SERVER_ROUTE = "push_server_route";
}
