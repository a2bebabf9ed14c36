package AOP;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Stand-in for the MQTT client that PushServiceManager was written against: an Eclipse Paho
 * MqttClient that also speaks the {@link OJW_2} API. subscribe, unsubscribe, isConnected, disconnect
 * and close are Paho's own.
 */
public class AOP_2 extends MqttClient implements OJW_2 {

    /** With a null persistence Paho writes no files: in-flight messages live in memory only. */
    public AOP_2(String serverUri, String clientId, MqttClientPersistence persistence) throws MqttException {
        super(serverUri, clientId, persistence);
    }

    @Override
    public void connect(KEM_2 options) throws MqttException {
        super.connect(options);
    }

    /** Adapts Paho's messages and delivery tokens to UFF_2 and HUI_2. */
    @Override
    public void setCallback(final VMB_2 callback) {
        super.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                callback.connectionLost(cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                callback.messageArrived(topic, new UFF_2(message));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                callback.deliveryComplete(new HUI_2(token));
            }
        });
    }

    /**
     * Publishes as Paho's own publish does, but hands the message to Paho as the token's user
     * context too: Paho lets go of a QoS 1 or 2 message once it is delivered, and HUI_2.getMessage
     * still answers it in deliveryComplete.
     */
    @Override
    public void publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
        MqttMessage message = new MqttMessage(payload);
        message.setQos(qos);
        message.setRetained(retained);
        aClient.publish(topic, message, message, null).waitForCompletion(getTimeToWait());
    }

    /**
     * Asks Paho's async client to ping now (checkPing) and waits, as long as the other calls do,
     * for the answer. Paho sends the ping only when the keep-alive is due, that is when its own
     * timer has fallen behind (as on a sleeping device); otherwise nothing is sent.
     */
    @Override
    public void sendKeepAlive() throws MqttException {
        IMqttToken token = aClient.checkPing(null, null);
        if (token != null) {
            token.waitForCompletion(getTimeToWait());
        }
    }
}
