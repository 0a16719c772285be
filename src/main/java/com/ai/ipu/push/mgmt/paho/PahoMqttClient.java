/*
 * Wraps one Paho MqttClient for a broker given as "ip:port". The chained setters fill a single
 * MqttConnectOptions, which connect() passes to the broker before it subscribes to the stored
 * topics. The option setters and setTopics therefore count only for the next connect(), while
 * setCallback goes straight to the client.
 */
package com.ai.ipu.push.mgmt.paho;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Paho MQTT client for the broker at "ip:port" that subscribes to its topics once connected.
 */
public class PahoMqttClient {

    private final MqttClient client;

    private final MqttConnectOptions options = new MqttConnectOptions();

    private String[] topics = new String[0];

    public PahoMqttClient(String host, String clientId) throws MqttException {
        client = new MqttClient("tcp://" + host, clientId, new MemoryPersistence());
    }

    public PahoMqttClient setUserName(String userName) {
        options.setUserName(userName);
        return this;
    }

    public PahoMqttClient setPassword(String password) {
        // A null password throws NullPointerException here, before anything reaches the options.
        options.setPassword(password.toCharArray());
        return this;
    }

    public PahoMqttClient setTopics(String... topics) {
        // The varargs array is stored as given. An empty one makes connect() skip subscribing.
        this.topics = topics;
        return this;
    }

    public PahoMqttClient setCallback(MqttCallback callback) {
        client.setCallback(callback);
        return this;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        options.setKeepAliveInterval(keepAliveInterval);
    }

    public void setConnectionTimeout(int connectionTimeout) {
        options.setConnectionTimeout(connectionTimeout);
    }

    public void connect() throws MqttException {
        client.connect(options);
        if (topics.length > 0) {
            // This runs only after connect(options) has returned, so a failed connect throws
            // before any subscription is made.
            client.subscribe(topics);
        }
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void disconnect() throws MqttException {
        client.disconnect();
    }

    public void close() throws MqttException {
        client.close();
    }
}
