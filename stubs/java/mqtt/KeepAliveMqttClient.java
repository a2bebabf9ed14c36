package mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttToken;

/**
 * Stand-in for the MQTT client that PushServiceManager was written against: Eclipse Paho's
 * MqttClient with the two things that client adds. sendKeepAlive pings the broker now, and the
 * delivery token handed to deliveryComplete still answers its message. All else is Paho's own.
 */
public class KeepAliveMqttClient extends MqttClient {

    /** With a null persistence Paho writes no files: in-flight messages live in memory only. */
    public KeepAliveMqttClient(String serverUri, String clientId, MqttClientPersistence persistence) throws MqttException {
        super(serverUri, clientId, persistence);
    }

    /**
     * Paho lets go of a QoS 1 or 2 message once it is delivered, before deliveryComplete is called:
     * the message published as the token's user context is put back on the token first.
     */
    @Override
    public void setCallback(final MqttCallback callback) {
        super.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                callback.connectionLost(cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                callback.messageArrived(topic, message);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                if (token.getUserContext() instanceof MqttMessage) {
                    ((MqttToken) token).internalTok.setMessage((MqttMessage) token.getUserContext());
                }
                callback.deliveryComplete(token);
            }
        });
    }

    /** Publishes as Paho's own publish does, with the message as the token's user context too. */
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
    public void sendKeepAlive() throws MqttException {
        IMqttToken token = aClient.checkPing(null, null);
        if (token != null) {
            token.waitForCompletion(getTimeToWait());
        }
    }
}
