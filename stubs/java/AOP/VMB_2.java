package AOP;

/**
 * Stand-in for the MQTT callback of the client API PushServiceManager was written against; AOP_2
 * calls it from Paho's MqttCallback.
 */
public interface VMB_2 {
    void connectionLost(Throwable cause);

    void messageArrived(String topic, UFF_2 message) throws Exception;

    void deliveryComplete(HUI_2 token);
}
