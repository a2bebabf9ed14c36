package AOP;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Stand-in for the type of the MQTT client that PushServiceManager was written against; the only
 * implementation, {@link AOP_2}, hands every call on to Eclipse Paho's MqttClient.
 */
public interface OJW_2 {
    void setCallback(VMB_2 callback);

    void connect(KEM_2 options) throws MqttException;

    boolean isConnected();

    void subscribe(String topic, int qos) throws MqttException;

    void subscribe(String[] topics, int[] qos) throws MqttException;

    void unsubscribe(String topic) throws MqttException;

    void publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException;

    /** Pings the broker if the keep-alive is due, for when the client's own timer has fallen behind. */
    void sendKeepAlive() throws MqttException;

    void disconnect(long quiesceTimeout) throws MqttException;

    void close() throws MqttException;
}
