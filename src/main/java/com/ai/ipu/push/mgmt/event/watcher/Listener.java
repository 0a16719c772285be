/*
 * Registers the ZooKeeper path-cache watcher for push server nodes, but only when the configured
 * registry is "zk" (case-insensitive); with any other registry it does nothing.
 */
package com.ai.ipu.push.mgmt.event.watcher;

import com.ai.ipu.push.mgmt.util.ServerProperties;
import com.ai.ipu.zk.ZkClientFactory;
import com.ai.ipu.zk.impl.CuratorClient;
import com.ai.ipu.zk.util.OperType;

public class Listener {

    /**
     * Has only static members.
     */
    private Listener() {
    }

    public static void addListener() {
        // 只监听ZK服务来进行自注册
       if("zk".equalsIgnoreCase(ServerProperties.getPushServerRegistry())) {
          try {
              CuratorClient client = (CuratorClient) ZkClientFactory.getZkClient("");
              client.addPathCacheListener(OperType.Server, null,true, new PushServerPathWatcher());
          } catch (Exception e) {
              e.printStackTrace();
              // Failure is rethrown unchecked and keeps only the message.
              throw new RuntimeException(e.getMessage());
          }
       }
    }
}
