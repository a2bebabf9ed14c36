/*
 * Connects the push service when the network is available and cancels any pending reconnect when
 * it is lost.
 */
package com.lorredex.push;

import android.content.Context;
import android.content.Intent;

final class NetworkChangeListener implements ConnectivityListener {
    final PushServiceManager manager;

    NetworkChangeListener(PushServiceManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onChange(Context context, Intent intent) {
        // Locks on the manager's class, so a network change is handled one at a time with other
        // code that locks the same class.
        synchronized (PushServiceManager.class) {
            if (NetworkUtils.isConnected(this.manager.context)) {
                this.manager.connectIfNeeded();
            } else {
                this.manager.cancelReconnect();
            }
        }
    }
}
