package com.ai.ipu.push.mgmt;

import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.mgmt.event.watcher.Listener;
import com.ai.ipu.server.config.MobileConfig;

/**
 * Starts the management server: watches the push servers' registry, then probes them every
 * detectInterval seconds over MQTT, or over HTTP when detectType is http.
 */
public class PushMgmtServer {

    public static void main(String[] args) throws InterruptedException {
        Listener.addListener();
        // Any value other than http, in any letter case, probes over MQTT; mqtt is the default.
        boolean byHttp = "http".equalsIgnoreCase(MobileConfig.getValue("detectType", "mqtt"));
        // Seconds between probe rounds, 10 by default, so 10 sleeps 10000 ms; a value that is not
        // a whole number stops startup with NumberFormatException.
        long interval = Long.parseLong(MobileConfig.getValue("detectInterval", "10"));
        while (true) {
            if (byHttp) {
                ServerDetectManager.executeDetectByHttp();
            } else {
                ServerDetectManager.executeDetectByMqtt();
            }
            Thread.sleep(interval * 1000);
        }
    }
}
