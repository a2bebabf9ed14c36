package com.lorredex.push;

import android.content.Context;
import android.content.Intent;

/**
 * Reconnects when the network comes back and cancels pending reconnects when it goes away.
 */
final class NetworkChangeListener implements ConnectivityListener {
    final PushServiceManager this$0;

    NetworkChangeListener(PushServiceManager this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onChange(Context context, Intent intent) {
        // Locks on the class so that connectivity changes cannot interleave with other
        // class-locked connection changes.
        synchronized (PushServiceManager.class) {
            if (NetworkUtils.isConnected(this.this$0.context)) {
                String str = PushServiceManager.LOG_TAG;
                this.this$0.connectIfNeeded();
            } else {
                String str2 = PushServiceManager.LOG_TAG;
                this.this$0.cancelReconnect();
            }
        }
    }
}
