package com.lorredex.push;

/**
 * A message received over the realtime connection: a push message, a delivery report or an event.
 * Its id is what duplicates are recognised by; its channel is where it came from.
 */
public abstract class ChabokMessage {
    /**
     * May stay null: subclasses read it from the payload's "id", and EventMessage keeps null when
     * there is none.
     */
    protected String id;
    protected String channel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * The action of the broadcast intent that announces this kind of message.
     */
    public abstract String getIntentType();
}
