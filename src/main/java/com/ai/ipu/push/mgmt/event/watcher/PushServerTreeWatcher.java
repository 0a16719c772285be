/*
 * Mirrors the path watcher for events from a tree cache, which reports nodes at every depth.
 * Before adding, it filters out events that are not address leaves. Removal takes a node out of
 * the probe set only after a matching list entry was removed. A change updates matching entries in
 * place but only for a server IpUtil already knows.
 */
package com.ai.ipu.push.mgmt.event.watcher;

import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.mgmt.util.IpUtil;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import com.ai.ipu.zk.listener.AbstractEventWatcher;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.zookeeper.data.Stat;

public class PushServerTreeWatcher extends AbstractEventWatcher<TreeCacheEvent> {
    @Override
    public void addListener(TreeCacheEvent event) {
        // Only additions are filtered; removal and change events go through just the null check.
        if (skip(event)) {
            return;
        }
        InetSocketAddress net = IpUtil.getSocketAddrWithZK(event.getData().getPath());
        // Added before the known-server check, so a known server still reaches the set, where a
        // duplicate is ignored.
        ServerDetectManager.addDetectAddress(net);

        CopyOnWriteArrayList<Map<String, String>> pushServerList = new CopyOnWriteArrayList<>();
        Map<String, String> addrData = IpUtil.getAddressDataWithZK(event.getData().getPath(), event.getData().getData());
        pushServerList.add(addrData);
        try {
            // If IpUtil already knows this host with these ports, the load balancer list is left
            // unchanged.
            if (IpUtil.isExistInDetectAddress(addrData.get("host"), addrData.get("mqttPort"), addrData.get("httpPort"))) {
                return;
            }
            LoadBalanceManager.setPushServerListWithZK(pushServerList);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public void removeListener(TreeCacheEvent event) {
        // This method has no leaf filter: any event with data is processed, and the four-field
        // match below decides whether anything is removed.
        if (event.getData() == null) {
            return;
        }
        Map<String, String> addrData = IpUtil.getAddressDataWithZK(event.getData().getPath(), event.getData().getData());

        boolean removeFlag = false;
        try {
            List<Map<String, String>> pushServerList = LoadBalanceManager.takePushServerListWithZK();
            for (Map<String, String> pushServerMap : pushServerList) {
                // A missing value in the node data throws, and the catch below leaves the flag
                // false, so the probe set is unchanged.
                if (addrData.get("host").equals(pushServerMap.get("host"))
                        && addrData.get("mqttPort").equals(pushServerMap.get("mqttPort"))
                        && addrData.get("mgmtHost").equals(pushServerMap.get("mgmtHost"))
                        && addrData.get("mgmtPort").equals(pushServerMap.get("mgmtPort"))) {
                    // Only the first matching entry is removed.
                    removeFlag = pushServerList.remove(pushServerMap);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The probe set is left unchanged when no list entry was removed.
        if (removeFlag) {
            InetSocketAddress net = IpUtil.getSocketAddrWithZK(event.getData().getPath());
            ServerDetectManager.removeDetectAddress(net);
        }
    }

    @Override
    public void changeListener(TreeCacheEvent event) {
        if (event.getData() == null) {
            return;
        }
        Map<String, String> addrData = IpUtil.getAddressDataWithZK(event.getData().getPath(), event.getData().getData());

        try {
            // The httpPort is passed as null, so only host and mqttPort are checked.
            if (!IpUtil.isExistInDetectAddress(addrData.get("host"), addrData.get("mqttPort"), null)) {
                return;
            }
            List<Map<String, String>> pushServerList = LoadBalanceManager.takePushServerListWithZK();

            for (Map<String, String> map : pushServerList) {
                if (addrData.get("host").equals(map.get("host")) && addrData.get("mqttPort").equals(map.get("mqttPort"))) {
                    // Overwrites keys in every entry with the same host and mqttPort, not only the
                    // first.
                    map.putAll(addrData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Keeps only childless nodes whose path splits on ':' into exactly two parts. For example,
     * "a:b" gives two parts and is kept, "a:b:c" gives three and is skipped, and "a:" gives one,
     * because `split` drops trailing empty strings, and is skipped. Events with no data or with
     * children are skipped too.
     */
    private boolean skip(TreeCacheEvent event) {
        if (event.getData() == null) {
            return true;
        }
        Stat stat = event.getData().getStat();
        if (stat.getNumChildren() == 0) {
            String[] arr = event.getData().getPath().split(":");
            if (arr.length != 2) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }
}
