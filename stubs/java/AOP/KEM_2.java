package AOP;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * Stand-in for the MQTT connect options of the client API PushServiceManager was written against:
 * Paho's MqttConnectOptions, where the broker version is Paho's MQTT protocol version.
 */
public class KEM_2 extends MqttConnectOptions {

    /** 3 = MQTT 3.1, 4 = MQTT 3.1.1, 0 = Paho's default (3.1.1, falling back to 3.1). */
    public void setBrokerVersion(int version) {
        setMqttVersion(version);
    }
}
