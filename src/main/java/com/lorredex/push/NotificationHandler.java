package com.lorredex.push;

import android.support.v4.app.NotificationCompat;

/**
 * Handed in by apps (AdpPushClient.addNotificationHandler) to pick the activity a notification
 * opens, change or veto a notification before it is shown, and decide whether opening it starts
 * the activity. Each method keeps the default behaviour unless overridden.
 */
public abstract class NotificationHandler {

    /**
     * The activity to open for this notification, or null for the client's default.
     */
    public Class getActivityClass(ChabokNotification notification) {
        // Returning null, not throwing, leaves the choice to the client's default activity.
        return null;
    }

    /**
     * Called with the builder before the notification is shown; false keeps it from being shown.
     */
    public boolean buildNotification(ChabokNotification notification, NotificationCompat.Builder builder) {
        // The default shows every notification unchanged.
        return true;
    }

    /**
     * Called when the user acts on the notification; false keeps the activity or URL from being
     * opened.
     */
    public boolean notificationOpened(ChabokNotification notification, ChabokNotificationAction action) {
        // The default lets the tap open its activity or URL.
        return true;
    }
}
