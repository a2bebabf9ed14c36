package com.lorredex.push;

import android.os.Bundle;

/**
 * A notification about to be shown: built either from a push message received over the realtime
 * connection, or from the extras of a message received through Play services. Handlers see it
 * (NotificationHandler) and GcmMessageHandler.sendNotification shows it.
 */
public class ChabokNotification {
    private final String id;
    private final String title;
    private final String text;
    private final int badge;
    private final Bundle extras;
    private final PushMessage message;
    private String topicName;
    private String trackId;
    /**
     * Alerting is the default; only setAlert turns it off.
     */
    private boolean alert = true;
    private String sound;

    /**
     * From a push message: id, track id and channel are the message's; the title is its alert
     * title, the text its alert text or else its body.
     */
    public ChabokNotification(PushMessage message, int badge) {
        this.message = message;
        this.badge = badge;
        // Only the extras constructor sets extras, so extras and message tell the two kinds apart.
        this.extras = null;
        this.id = message.getId();
        this.title = message.getAlertTitle();
        // The alert text wins over the body. If alertText is missing and the JSON had no body,
        // fromJson's optString gives "", so the text is "", not null.
        this.text = message.getAlertText() != null ? message.getAlertText() : message.getBody();
        // The channel serves as the topic name until setTopicName replaces it.
        this.topicName = message.getChannel();
        this.trackId = message.getTrackId();
    }

    /**
     * From the extras of a message received through Play services.
     */
    public ChabokNotification(String id, String title, String text, int badge, Bundle extras) {
        // topicName and trackId stay null here unless their setters are called.
        this.message = null;
        this.id = id;
        this.title = title;
        this.text = text;
        this.badge = badge;
        this.extras = extras;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getBadge() {
        return badge;
    }

    /**
     * The extras of a message received through Play services; null for a push message.
     */
    public Bundle getExtras() {
        return extras;
    }

    /**
     * The push message this notification is about; null for one built from extras.
     */
    public PushMessage getMessage() {
        return message;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    /**
     * Whether the notification alerts with a sound; true unless the topic's settings say otherwise.
     */
    public boolean isAlert() {
        return alert;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }

    /**
     * The sound resource name to alert with; null for the default notification tone.
     */
    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }
}
