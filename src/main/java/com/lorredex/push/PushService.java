/*
 * Android service that hosts the push connection state kept in the PushServiceManager singleton.
 * onCreate resets that manager, restores seen message ids from the "dataCache" preference and
 * registers the manager on its event bus. It also sets up the network and screen receivers and
 * creates the static connection object if none exists. onStartCommand maps action strings, usually
 * sent through performAction, onto manager calls such as connecting, restarting, keep-alive,
 * reconnecting and disconnecting. Task removal, low memory and destruction all end in cleanUp.
 */
package com.lorredex.push;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import java.util.Set;

public class PushService extends Service {

	private final static String TAG = PushService.class.getName();

	public static void performAction(Context context, String action) {
		Intent intent = new Intent(context, PushService.class);
		intent.setAction(action);
		try {
			// From Android 8.0, starting a service while the app is in the background is refused,
			// so the action is dropped unless the client reports foreground.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AdpPushClient.get().isForeground()) {
				return;
			}
			context.startService(intent);
		} catch (Exception e) {
			new StringBuilder("Couldn't start service in foreground (").append(AdpPushClient.get().isForeground())
					.append(") with action ").append(action);

			e.printStackTrace();
		}
	}

	public static boolean isRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches by class name among all running services, since any instance of this service
		// counts.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (PushService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		final PushServiceManager instance = PushServiceManager.getInstance(this);
		// State is reset before the system managers are fetched, and leftover wifi locks and
		// reconnect alarms are cleared before anything connects.
		instance.resetState();
		instance.wifiManager = (WifiManager) instance.context.getSystemService(Context.WIFI_SERVICE);
		instance.alarmManager = (AlarmManager) instance.context.getSystemService(Context.ALARM_SERVICE);

		instance.releaseWifiLock();
		instance.cancelReconnect();

		Set<String> cachedSet = instance.getPreferences().getStringSet("dataCache", null);
		// Restores ids cached across restarts so already seen messages are recognised; a missing
		// preference leaves the set unchanged.
		if (cachedSet != null) {
			PushServiceManager.seenMessageIds.addAll(cachedSet);
		}

		instance.eventBus.register(instance);
		instance.binder = instance.new LocalBinder<>(instance);

		if (instance.networkReceiver == null) {
			instance.networkReceiver = new NetworkConnectionIntentReceiver(instance.context,
					new ConnectivityListener() {

						public void onChange(Context context, Intent intent) {
							if (intent.getExtras() != null) {
								NetworkInfo activeInfo = ((ConnectivityManager) context
										.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
								if (activeInfo != null) {
									// Reconnects only when there is an active network and the
									// client is missing or neither connected nor connecting, so
									// broadcasts during a connect attempt are ignored.
									if (PushServiceManager.instanceClient == null
											|| (!PushServiceManager.instanceClient.isConnected()
													&& !PushServiceManager.instanceClient.isConnecting())) {
										instance.reconnect();
									}
								}
							}
						}
					});
		}

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		instance.receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// The filter admits only screen on and off: off triggers cleanUp, on triggers
				// reconnect.
				if (!(intent.getAction())
						.equals("android.intent.action.SCREEN_OFF")) {
					if (intent.getAction()
							.equals("android.intent.action.SCREEN_ON")) {
						instance.reconnect();
					}
				} else {
					instance.cleanUp();
				}
			}
		};
		instance.context.registerReceiver(instance.receiver, filter);

		// The client is static, so an existing one is kept when the service is recreated in the
		// same process.
		if (PushServiceManager.instanceClient == null) {
			PushServiceManager.instanceClient = instance.new MqttConnection();
		}

		instance.deliverPendingInAppMessages();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PushServiceManager mgr = PushServiceManager.getInstance(this);
		// A null intent, as delivered when the system restarts a sticky service, or one without an
		// action, falls through to connectIfNeeded.
		if (intent != null && intent.getAction() != null) {

			new StringBuilder("PushService action ").append(intent.getAction()).append(", foreground:")
					.append(AdpPushClient.get().isForeground()).append(", screenOn:")
					.append(PushServiceManager.isScreenOn());

			switch (intent.getAction()) {

				case "START":
					mgr.connectIfNeeded();
					break;

				case "RESTART":
					// Restarts only when realtime is enabled and the network is up, and drops any
					// live or pending connection first so the new ConnectTask starts clean.
					if (!AdpPushClient.get().isDisabledRealtime()
							&& NetworkUtils.isConnected(mgr.context)) {
						if (PushServiceManager.instanceClient != null && (PushServiceManager.instanceClient.isConnecting()
								|| PushServiceManager.instanceClient.isConnected())) {
							PushServiceManager.instanceClient.disconnectExistingClient();
						}
						mgr.new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
					}

					break;

				case "KEEP_ALIVE":
					if (PushServiceManager.instanceClient.isConnected()) {
						mgr.new KeepAliveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
					}
					break;

				case "RECONNECT":
					mgr.reconnect();
					break;

				case "DISCONNECT":
					mgr.cancelReconnect();
					mgr.releaseWifiLock();
					if (PushServiceManager.instanceClient != null) {
						PushServiceManager.instanceClient.disconnectExistingClient();
					}
					break;

				case "BackgroundTimeExceeded":
					mgr.cleanUp();
					break;

				default:
					break;
			}

		} else {
			mgr.connectIfNeeded();
		}

		// START_STICKY asks the system to recreate the service after it is killed; the client
		// decides which mode applies.
		if (AdpPushClient.get().shouldBeSticky()) {
			return START_STICKY;
		} else {
			return START_NOT_STICKY;
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		new StringBuilder("PushService removed: ").append(rootIntent.getAction()).append(rootIntent);
		// Closing the app's task tears down the connection and dismisses the client.
		PushServiceManager.getInstance(this).cleanUp();
		AdpPushClient.get().dismiss();
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		PushServiceManager.getInstance(this).cleanUp();
		AdpPushClient.get().dismiss();
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public void onDestroy() {
		// Unlike task removal and low memory, destruction cleans up the manager without dismissing
		// the client.
		PushServiceManager.getInstance(this).cleanUp();
		super.onDestroy();
	}

}
