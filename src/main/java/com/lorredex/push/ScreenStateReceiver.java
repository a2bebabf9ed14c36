/*
 * Tracks screen state for the push service. Screen off records it and cancels any pending
 * reconnect; screen on records it and calls the manager's onScreenOn hook.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScreenStateReceiver extends BroadcastReceiver {
    final PushServiceManager manager;

    ScreenStateReceiver(PushServiceManager manager) {
        this.manager = manager;
    }

    public final void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
            PushServiceManager.screenOn = false;
            this.manager.cancelReconnect();
            return;
        }
        if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
            PushServiceManager.screenOn = true;
            PushServiceManager.onScreenOn();
        }
    }
}
