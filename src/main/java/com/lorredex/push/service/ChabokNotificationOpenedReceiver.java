/*
 * Handles a click on a push notification by passing the intent to GcmMessageHandler. For
 * action-button clicks only, it then cancels the notification named by the notificationId extra,
 * which defaults to id 1.
 */
package com.lorredex.push.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.lorredex.push.GcmMessageHandler;

public class ChabokNotificationOpenedReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        GcmMessageHandler.handleClickNotification(context, intent);

        if (intent.getBooleanExtra("action_button", false)) {
            // Close the notification after the click action.
            NotificationManagerCompat.from(context).cancel(
                    intent.getIntExtra("notificationId", 1));
        }

    }
}
