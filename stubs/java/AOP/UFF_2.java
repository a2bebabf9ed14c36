package AOP;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Stand-in for the MQTT message of the client API PushServiceManager was written against; wraps a
 * Paho MqttMessage.
 */
public class UFF_2 {
    private final MqttMessage message;

    public UFF_2(MqttMessage message) {
        this.message = message;
    }

    public byte[] getPayload() {
        return message.getPayload();
    }
}
