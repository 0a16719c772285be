/*
 * Keeps one long-lived MQTT client per push server host:port and treats its connection as the
 * liveness probe. A route cache entry, which it shares with `ServerDetectManager`, decides which
 * management server holds each probe. Each `detect` call first discards a stored client that has
 * disconnected, then reads that entry. If another server's ip:port is recorded there, this server
 * drops its client and removes the address from the probe set. Otherwise it connects a client when
 * none is stored and reports success.
 */
package com.ai.ipu.push.mgmt.detect.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.mgmt.detect.IServerDetector;
import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.mgmt.paho.PahoMqttClient;
import com.ai.ipu.push.mgmt.util.PushMgmtConstant;
import com.ai.ipu.push.mgmt.util.ServerProperties;
import com.ai.ipu.server.config.MobileConfig;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttDetector implements IServerDetector<InetSocketAddress> {

    protected static final transient ILogger log = IpuLoggerFactory.createLogger(MqttDetector.class);

    /**
     * A static map shared by all instances and keyed by "ip:port". It holds only clients whose
     * `connect` returned without throwing.
     */
    private static Map<String, PahoMqttClient> mqttClientMap = new ConcurrentHashMap<String, PahoMqttClient>();

    @Override
    public void detect(InetSocketAddress address, final DetectorCallback callback) {
        String pushServerHost = address.getAddress().getHostAddress() + ":" + address.getPort();
        PahoMqttClient mqttClient = mqttClientMap.get(pushServerHost);
        try {
            // A stored client that is no longer connected is torn down and removed, so the code
            // below builds a fresh one in the same call.
            if (mqttClient != null && !mqttClient.isConnected()) {
                try {
                    log.info("探测连接不正常,需要先断开连接,然后重新建立连接");
                    mqttClient.disconnect();
                } catch (MqttException e) {
                }
                // Runs even if the disconnect throws, as it does on a lost connection, so a broken
                // client is closed and never reused.
                mqttClient.close();
                mqttClient = null;
                // Waits two seconds before the entry is dropped and a new connection is attempted;
                // an interrupt here lands in the outer catch as a failure.
                Thread.sleep(2000);
                mqttClientMap.remove(pushServerHost);
            }

            String detectServer = ServerProperties.getServerIp() + ":" + ServerProperties.getServerPort();
            String detectServerCache = null;
            // Any cache error leaves the cached owner null, which is treated the same as having no
            // owner.
            try {
                ICache cache = CacheFactory.getCache(CacheFactory.CacheType.wadeMem, PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
                detectServerCache = (String) cache.get(pushServerHost);
            } catch (Exception e) {
            }
            if (!StringUtil.isEmpty(detectServerCache) && !detectServer.equals(detectServerCache)) {
                if (mqttClient != null) {
                    try {
                        log.info("此管理服务失去push服务的探测权利，所以将push服务从探测列表中删除，同时断开探测连接");
                        // If `disconnect` throws, the `close` call and the null assignment are
                        // skipped, but the map entry is still removed below.
                        mqttClient.disconnect();
                        mqttClient.close();
                        mqttClient = null;
                    } catch (MqttException e) {
                    }
                    mqttClientMap.remove(pushServerHost);
                }
                // Removing the address raises the change flag, so the next HTTP round rebuilds its
                // URLs and later MQTT rounds leave this server out.
                ServerDetectManager.removeDetectAddress(address);
            } else {
                // A new connection is made whenever no client exists, whether the server has no
                // owner yet or this server already owns it; an existing client is trusted.
                if (mqttClient == null) {
                    // 根据地址生成客户端ID
                    String clientId = "mqttDetect" + (address.hashCode() & 0xFFFFFFF);
                    // The ID above keeps the low 28 bits of the address hash, so it is never
                    // negative; for example, a hash of -1 gives mqttDetect268435455.
                    mqttClient = new PahoMqttClient(pushServerHost, clientId);
                    // 设置推送探测用户和密码
                    mqttClient.setUserName("push").setPassword("<MQTT_PASSWORD>").
                            setTopics("detect_topic").setCallback(new MqttCallback() {
                        @Override
                        public void messageArrived(String topic, MqttMessage message) throws Exception {
                            log.debug("接收消息主题:" + topic);
                            log.debug("接收消息质量:" + message.getQos());
                            log.debug("接收消息内容:" + new String(message.getPayload()));
                        }

                        @Override
                        public void deliveryComplete(IMqttDeliveryToken token) {

                        }

                        @Override
                        public void connectionLost(Throwable cause) {
                            log.error("探测连接丢失");
                            // 断开连接回调
                            callback.failed(cause);
                        }
                    });
                    // Both settings are parsed with `Integer.valueOf`; a non-numeric value throws,
                    // and the outer catch reports it as a failure.
                    mqttClient.setKeepAliveInterval(Integer.valueOf(MobileConfig.getValue("keepAliveInterval", "30")));
                    mqttClient.setConnectionTimeout(Integer.valueOf(MobileConfig.getValue("connectionTimeout", "180")));
                    // If `connect` throws, the client is never stored, so the next round tries
                    // again with a new client.
                    mqttClient.connect();
                    log.info("建立探测连接");
                    mqttClientMap.put(pushServerHost, mqttClient);
                }
                // Also reached when an already stored, connected client is reused.
                callback.successed("success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every exception in the probe path, including an interrupted sleep, reaches the
            // caller as a failure.
            callback.failed(e);
        }
    }

}
