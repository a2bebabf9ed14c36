package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;

/**
 * Registers itself for connectivity changes on construction and forwards each broadcast to the
 * listener while holding a partial wake lock.
 */
public class NetworkConnectionIntentReceiver extends BroadcastReceiver {

	private ConnectivityListener listener;
	private Context context;

	public NetworkConnectionIntentReceiver(Context ctx, ConnectivityListener listener) {
		this.listener = listener;
		this.context = ctx.getApplicationContext();
		// Tries the application context first, then falls back to the given context if that
		// registration throws; the context kept is the one registered with.
		try {
			ctx.getApplicationContext().registerReceiver(this,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				this.context = ctx;
				ctx.registerReceiver(this,
						new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		
		PowerManager powerMgr = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BROKER");
		// Keeps the CPU awake until the listener returns; the lock is not released if onChange
		// throws.
		wl.acquire();
		
		listener.onChange(ctx, intent);
		
		wl.release();
	}

	public void unregister() {
		try {
			// Unregisters from the context the receiver was registered with.
			context.unregisterReceiver(NetworkConnectionIntentReceiver.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
