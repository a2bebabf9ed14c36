package AOP;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Stand-in for the delivery token of the MQTT client API PushServiceManager was written against;
 * wraps a Paho IMqttDeliveryToken.
 */
public class HUI_2 {
    private final IMqttDeliveryToken token;

    public HUI_2(IMqttDeliveryToken token) {
        this.token = token;
    }

    public String[] getTopics() {
        return token.getTopics();
    }

    public int getMessageId() {
        return token.getMessageId();
    }

    /**
     * The message being delivered. Once Paho has let go of it, the one AOP_2.publish handed on as
     * the token's user context; null when there is neither.
     */
    public UFF_2 getMessage() throws HXH_2 {
        MqttMessage message;
        try {
            message = token.getMessage();
        } catch (MqttException e) {
            throw new HXH_2(e);
        }
        if (message == null && token.getUserContext() instanceof MqttMessage) {
            message = (MqttMessage) token.getUserContext();
        }
        return message == null ? null : new UFF_2(message);
    }
}
