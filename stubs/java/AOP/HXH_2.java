package AOP;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Stand-in for the exception of the MQTT client API PushServiceManager was written against; a Paho
 * MqttException keeping the reason code of the one it wraps.
 */
public class HXH_2 extends MqttException {

    public HXH_2(MqttException cause) {
        super(cause.getReasonCode(), cause);
    }
}
