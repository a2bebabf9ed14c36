package com.lorredex.push;

/**
 * State of the realtime (MQTT) connection, as reported by PushServiceManager.getStatus and posted
 * on the event bus when it changes.
 */
public enum ConnectionStatus {
    NOT_INITIALIZED,
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
