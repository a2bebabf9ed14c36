package com.lorredex.push;

import android.content.Context;
import android.content.Intent;

/**
 * Reconnects when the network comes back and cancels pending reconnects when it goes away.
 */
final class PushServiceManager$16 implements ConnectivityListener {
    final PushServiceManager this$0;

    PushServiceManager$16(PushServiceManager this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onChange(Context context, Intent intent) {
        // Locks on the class so that connectivity changes cannot interleave with other
        // class-locked connection changes.
        synchronized (PushServiceManager.class) {
            if (PushServiceManager.isNetworkAvailable(this.this$0)) {
                String str = PushServiceManager.LOG_TAG;
                PushServiceManager.connectIfNeeded(this.this$0);
            } else {
                String str2 = PushServiceManager.LOG_TAG;
                this.this$0.cancelReconnect();
            }
        }
    }
}
