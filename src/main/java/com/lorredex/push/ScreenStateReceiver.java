package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Pauses reconnect attempts while the screen is off and resumes when it turns on.
 */
final class ScreenStateReceiver extends BroadcastReceiver {
    final PushServiceManager this$0;

    ScreenStateReceiver(PushServiceManager this$0) {
        this.this$0 = this$0;
    }

    public final void onReceive(Context context, Intent intent) {
        // getAction() can be null for an intent without an action, which would throw here.
        if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
            String str = PushServiceManager.LOG_TAG;
            PushServiceManager.screenOn = false;
            this.this$0.cancelReconnect();
            return;
        }
        if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
            String str2 = PushServiceManager.LOG_TAG;
            PushServiceManager.screenOn = true;
            PushServiceManager.onScreenOn();
        }
    }
}
