/*
 * Keeps one MQTT push connection alive for an Android app and turns what arrives on its topics
 * into notifications, broadcasts and EventBus posts. getInstance creates a single process-wide
 * manager that loads decrypted ids and credentials from shared preferences. ConnectTask connects
 * the static MqttConnection on a background thread and posts CONNECTED. It then resubscribes the
 * stored topics and replays publishes that were saved while offline. Subscribe and publish calls
 * made while offline park one-shot EventBus listeners that rerun the call once CONNECTED is
 * posted. Keep-alive and reconnect timing run on AlarmManager PendingIntents aimed at PushService,
 * and a Wi-Fi lock is held from a successful connect until the connection is dropped or rebuilt.
 */
package com.lorredex.push;

import mqtt.KeepAliveMqttClient;

import config.AppConstants;

import de.greenrobot.event.EventBus;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServiceManager {

    static final String LOG_TAG = PushServiceManager.class.getName();
    /**
     * One background thread, used only to run the delayed restart after a device id change, so
     * that work never runs on the EventBus delivery thread and two restarts never overlap.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * volatile so the double-checked lock in getInstance never hands another thread a partly built
     * manager.
     */
    public static volatile PushServiceManager instance;
    /**
     * Static flag read by connectionLost; a dropped connection is reconnected automatically only
     * while this is true.
     */
    static boolean screenOn = true;
    /**
     * Ids of messages already handled, shared by every caller; messageArrived drops any message
     * whose id is in here and copies the whole collection into the "dataCache" preference after
     * each new id.
     */
    static Collection<String> seenMessageIds = new RingBuffer<String>(200);
    /**
     * Static so status checks, keep-alive, subscribe and publish all reach the same connection;
     * this class only reads it, and while it is null getStatus reports NOT_INITIALIZED.
     */
    static MqttConnection instanceClient;
    private static boolean energySaverMode = false;
    EventBus eventBus = EventBus.getDefault();
    /**
     * In-app messages held back during a fresh start, each stored as topic, separator, then raw
     * JSON; mirrored into the "pendingInAppMsgs" preference so deliverPendingInAppMessages can
     * replay them later.
     */
    private Collection<String> pendingInAppMessages = new RingBuffer<String>(400);
    String applicationId;
    private WifiManager.WifiLock wifiLock;
    LocalBinder<PushServiceManager> binder;
    Context context;
    BroadcastReceiver receiver;
    WifiManager wifiManager;
    AlarmManager alarmManager;
    NetworkConnectionIntentReceiver networkReceiver;
    private String userId;
    private String installationId;
    private String host;
    private String port;
    private boolean useSecure;
    private String username;
    private String password;
    /**
     * Milliseconds until the next reconnect alarm; doubled by scheduleReconnect and set back to
     * 2000 after every successful connect.
     */
    private long reconnectDelay;
    /**
     * Set by cleanUp and cleared by resetState; while it is set, a lost connection is not
     * reconnected.
     */
    private boolean cleanUpFlag = false;

    /**
     * context must be assigned before resetState, because loadSettings reads every setting through
     * getPreferences, which uses it.
     */
    private PushServiceManager(Context context) {
        this.context = context;
        this.reconnectDelay = 2000;
        resetState();
        Log.d(LOG_TAG, "Creating PushServiceManager for " + this.userId);

    }

    /**
     * Double-checked locking: the Context from the first call is kept for the life of the process,
     * and later calls get the same manager whatever Context they pass.
     */
    public static PushServiceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PushServiceManager.class) {
                if (instance == null) {
                    instance = new PushServiceManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Clears the clean-up flag and rereads all settings, so a manager stopped by cleanUp can
     * reconnect again after this runs.
     */
    final void resetState() {
        cleanUpFlag = false;
        loadSettings();
    }

    static boolean containsSeenMessage(String id) {
        return seenMessageIds.contains(id);
    }

    static boolean isScreenOn() {
        return screenOn;
    }

    /**
     * Marks the stored subscriptions dirty, so the next connect subscribes them all again.
     */
    static void refreshSubscriptions(PushServiceManager mgr) {
        mgr.getPreferences().edit().putBoolean("subscriptionDirty", true).apply();
    }

    /**
     * The screen came on: reconnect, if there is a connection to bring back.
     */
    static void onScreenOn() {
        if (instance != null && instanceClient != null) {
            instance.reconnect();
        }
    }

    /**
     * Walks every running service reported by ActivityManager and returns true as soon as one has
     * PushService's class name; false when none matches.
     */
    public static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PushService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a ConnectTask unless realtime is disabled, there is no network, or the client is
     * already connecting or connected, checked in that order; a client that exists but is neither
     * only has its raw MQTT state logged before the task starts.
     */
    final void connectIfNeeded() {
        if(AdpPushClient.get().isDisabledRealtime()){
            return;
        }
        if (!NetworkUtils.isConnected(context)) {
            return;
        }
        if (instanceClient != null && instanceClient.isConnecting()) {
            Log.d(LOG_TAG, "MQTT is already connecting, we don't connect again.");
            return;
        } else if (instanceClient != null && instanceClient.isConnected()) {
            Log.d(LOG_TAG, "We are connected, no need to connect : "+instanceClient.isConnected());
            return;
        } else if (instanceClient != null && instanceClient.mqttClient != null) {
            Log.d(LOG_TAG, "MQTT client connected : "+instanceClient.mqttClient.isConnected());
        }
        // The thread-pool executor lets this task run beside other AsyncTasks instead of queueing
        // behind them; the 0 argument is not read by doInBackground.
        new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,0);
    }

    public boolean isConnected() {
        if (instanceClient != null && instanceClient.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Each call builds an Intent with the same target class, the given action and request code 0,
     * so PendingIntents for one action match each other; that match is what lets
     * alarmManager.cancel remove an alarm armed by an earlier call.
     */
    private PendingIntent createActionIntent(String intentType) {
        Intent intent = new Intent();
        intent.setClass(context, PushService.class);
        intent.setAction(intentType);
        return PendingIntent.getService(context, 0, intent, 0);
    }


    /**
     * Also cancels the keep-alive alarm, so no keep-alive fires until scheduleKeepAlive runs
     * again; an exception from release is swallowed and the field is still cleared, letting the
     * next scheduleKeepAlive create a new lock.
     */
    final void releaseWifiLock() {
        alarmManager.cancel(createActionIntent("KEEP_ALIVE"));
        if (wifiLock != null) {
            try {
                wifiLock.release();
            } catch (Exception e) {
            }
            wifiLock = null;
        }
    }

    /**
     * Schedule a reconnect based on the reconnectDelay property, up to a max
     * of 2 min
     */
    public void scheduleReconnect() {

        // Trace from the starting 2000: successive calls give 4000, 8000, 16000, 32000, 64000,
        // then min(128000, 120000) = 120000; the next call sees 120000, resets to 2000 and yields
        // 4000, so the delays cycle instead of staying at the two-minute cap.
        if (this.reconnectDelay >= 120000L) {
            this.reconnectDelay = 2000;
        }
        this.reconnectDelay = Math.min(this.reconnectDelay * 2, 120000L);
        Log.d(LOG_TAG, "Scheduling reconnect timer in " + this.reconnectDelay + "ms.");
        PendingIntent pendingIntent = createActionIntent("RECONNECT");
        // Cancelling first replaces any pending reconnect alarm rather than stacking a second one.
        alarmManager.cancel(pendingIntent);
        // RTC_WAKEUP with a wall-clock time wakes the device to deliver RECONNECT to PushService.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + this.reconnectDelay, pendingIntent);
    }

    public void cancelReconnect() {
        PendingIntent pendingIntent = createActionIntent("RECONNECT");
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Same guards as connectIfNeeded with connected and connecting folded into one check; reached
     * from onScreenOn and from connectionLost.
     */
    final void reconnect() {
        if(AdpPushClient.get().isDisabledRealtime()){
            return;
        }
        if (!NetworkUtils.isConnected(context)) {
            return;
        }
        if (instanceClient != null && (instanceClient.isConnected() || instanceClient.isConnecting())) {
            String state = instanceClient.isConnected() ? "Connected" : "Connecting";
            Log.d(LOG_TAG, "We are " + state + ", don't reconnect");
            return;
        }
        new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,0);
    }


    final void cleanUp() {
        // Set before the disconnect below, so the connectionLost callback that the disconnect can
        // trigger does not start a reconnect.
        cleanUpFlag = true;
        if (instanceClient != null) {
            instanceClient.disconnectExistingClient();
        }
        releaseWifiLock();
        // Each receiver and the binder is released once and its field nulled, so calling cleanUp
        // twice skips what is already gone.
        context.stopService(new Intent(context, PushService.class));
        if (networkReceiver != null) {
            networkReceiver.unregister();
            networkReceiver = null;
        }
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        if (binder != null) {
            binder.close();
            binder = null;
        }
        // Detaches this manager's own onEvent handlers; listeners parked by subscribe or
        // publishInternal are separate objects and stay registered.
        eventBus.unregister(this);
    }

    public ConnectionStatus getStatus() {
        // Same class monitor that subscribe, subscribeEvent and ConnectTask lock. Connected is
        // tested before connecting, so a client whose connecting flag is still set but whose
        // session is up reports CONNECTED.
        synchronized (PushServiceManager.class) {
            if (instanceClient == null) {
                return ConnectionStatus.NOT_INITIALIZED;
            } else if (instanceClient.isConnected()) {
                return ConnectionStatus.CONNECTED;
            } else if (instanceClient.isConnecting()) {
                return ConnectionStatus.CONNECTING;
            } else {
                return ConnectionStatus.DISCONNECTED;
            }
        }
    }

    /**
     * EventBus delivers posted String events here; they are ignored.
     */
    public void onEvent(String event) {
    }

    /**
     * Only DeviceIdChange is acted on; every other device event falls through the switch.
     */
    public void onEvent(DeviceEvents event) {
        switch (event) {
            case DeviceIdChange:
                // After one second on the single executor thread, marks subscriptions dirty and
                // sends RESTART to PushService, so the following connect resubscribes every stored
                // topic.
                executor.schedule(new Runnable() {
                    public void run() {
                        AdpPushClient.get().makeSubsDirty();
                        PushService.performAction(context, "RESTART");
                    }
                }, 1, TimeUnit.SECONDS);
                break;

        }
    }

    public void onEvent(ServiceCommand cmd) {
        synchronized (PushServiceManager.class) {
            // Only logs the command with the current status; it does not change the connection.
            Log.i(LOG_TAG, "Got service " + cmd + " in state " + getStatus());
        }
    }

    /**
     * Replays in-app messages queued by messageArrived during a fresh start: each entry is split
     * into topic and JSON, parsed and dispatched, then both the in-memory buffer and the stored
     * set are emptied. Entries that fail to split or parse are dropped silently, and nothing
     * happens when the preference was never written.
     */
    final void deliverPendingInAppMessages() {
        Set<String> messages = getPreferences().getStringSet("pendingInAppMsgs", null);
        if (messages != null) {

            Log.i(LOG_TAG, "Delivering in-app messages: " + messages.size());
            for (String msg : messages) {
                String[] vals;
                try {
                    // Example: "T" + separator + "{...}" gives vals[0] = "T" and vals[1] = the
                    // JSON; with no separator vals[1] throws and the entry is skipped by the empty
                    // catch.
                    vals = msg.split("_BAHDRPA_");
                    dispatchMessage(parseMessage(vals[0], vals[1]), vals[1]);
                } catch (Exception ex) {
                }
            }

            pendingInAppMessages = new RingBuffer<String>(400);
            // commit writes synchronously, so the emptied set is on disk before this method
            // returns.
            getPreferences().edit().putStringSet("pendingInAppMsgs", new HashSet<String>(Arrays.asList(pendingInAppMessages.toArray(new String[pendingInAppMessages.size()])))).commit();
        }
    }

    private void loadSettings() {
        AdpPushClient adpClient = AdpPushClient.get();
        installationId = adpClient.getInstallationId();
        userId = adpClient.decrypt(getPreferences().getString("userId", null));
        applicationId = adpClient.decrypt(getPreferences().getString("applicationId", null));
        username = adpClient.decrypt(getPreferences().getString("username", null));
        password = adpClient.decrypt(getPreferences().getString("password", null));
        host = getPreferences().getString("host", null);
        port = getPreferences().getString("port", null);
        useSecure = getPreferences().getBoolean("useSecure", true);
        energySaverMode = getPreferences().getBoolean("energySaverMode", false);

        getKeepAliveInterval();
    }

    /**
     * Returns seconds: on mobile data it reads "ka-data", otherwise "ka-wifi", and a missing key
     * or stored 0 falls back to 180 or 300. Both keys are written by the set-ka push commands in
     * messageArrived.
     */
    private short getKeepAliveInterval() {
        short KEEP_ALIVE;
        if (NetworkUtils.isConnectedMobile(context)) {
            KEEP_ALIVE = (short) getPreferences().getInt("ka-data", 0);
            if (KEEP_ALIVE == 0) {
                KEEP_ALIVE = 180;
            }
        } else {
            KEEP_ALIVE = (short) getPreferences().getInt("ka-wifi", 0);
            if (KEEP_ALIVE == 0) {
                KEEP_ALIVE = 300;
            }
        }

        return KEEP_ALIVE;
    }

    /**
     * Routes on topic text, "/delivery/" first, then "/event/", otherwise the JSON is parsed as a
     * PushMessage. Example: "app/A/event/E/S" becomes an EventMessage with category E and segment
     * S. A PushMessage parse failure yields a PushMessage whose body holds the error text and
     * whose time is now, so the arrival still reaches dispatch instead of being lost.
     */
    private static ChabokMessage parseMessage(String topicName, String jsonData) {

        ChabokMessage msg;
        if (topicName.contains("/delivery/")) {
            msg = new DeliveryMessage(extractChannelSegment(topicName), jsonData);
            msg.setChannel(topicName);
            Log.d(LOG_TAG, "Delivery message " + extractChannelSegment(topicName) + ", " + jsonData);
        } else if (topicName.contains("/event/")) {
            String[] segments = topicName.split("/");
            msg = new EventMessage(segments[EVENT_CATEGORY_INDEX], extractChannelSegment(topicName), jsonData);
            msg.setChannel(topicName);
            Log.d(LOG_TAG, "Event message " + extractChannelSegment(topicName) + ", " + jsonData);
        } else {
            try {
                // For a user topic "app/A/user/U/C" the channel passed in is "U/C".
                msg = PushMessage.fromJson(jsonData, extractTopicPrefix(topicName));
            } catch (Throwable t) {
                StringBuilder sb = new StringBuilder("error: ").append(t.getMessage());
                Log.e(LOG_TAG, sb.append(" on received data ").append(jsonData).toString(), t);
                msg = new PushMessage();
                msg.setChannel(extractTopicPrefix(topicName));
                msg.setId("fixMockUUID");
                ((PushMessage) msg).setBody(sb.toString());
                ((PushMessage) msg).setCreatedAt(System.currentTimeMillis());
            }
        }
        return msg;
    }

    /**
     * PushMessages may raise a notification and are always broadcast to receivers that match the
     * app's package category; afterwards every message type goes to EventBus, but only when a
     * subscriber exists for its exact runtime class.
     */
    private void dispatchMessage(ChabokMessage msg, String json) {
        if (msg instanceof PushMessage) {
            if (((PushMessage) msg).isNotify()) {
                // Generate notification
                AdpPushClient.get().notifyNewMessage((PushMessage) msg);
            }

            // send broadcast intent
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(msg.getIntentType());
            broadcastIntent.addCategory(context.getPackageName());
            // The broadcast carries the topic and the raw JSON text, so receivers parse it
            // themselves.
            broadcastIntent.putExtra("com.lorredex.push.client.MSGRECVD_TOPIC", msg.getChannel());
            broadcastIntent.putExtra("com.lorredex.push.client.MSGRECVD_MSGBODY", json);
            context.sendBroadcast(broadcastIntent);

        }

        if (eventBus.hasSubscriberForEvent(msg.getClass())) {
            eventBus.post(msg);
        }
    }

    /**
     * While offline the call is parked on an EventBus listener that reruns it when CONNECTED is
     * posted and then unregisters itself, and the callback waits until then. QoS is 0 for live and
     * 1 otherwise. onFailure runs on the background thread inside doInBackground, onSuccess on the
     * main thread from onPostExecute. toSubscriptionTopic can throw IllegalArgumentException
     * straight to the caller.
     */
    final void subscribe(final String channel, final boolean live, final Callback<String> callback) {
        synchronized (PushServiceManager.class) {
            if (!isConnected()) {
                eventBus.register(new Object() {
                    @SuppressWarnings("unused")
                    public final void onEvent(ConnectionStatus status) {
                        if (status == ConnectionStatus.CONNECTED) {
                            PushServiceManager.this.subscribe(channel, live, callback);
                            eventBus.unregister(this);
                        }
                    }
                });
                return;
            }
            final String channelName = toSubscriptionTopic(channel);

            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        instanceClient.mqttClient.subscribe(channelName, live ? 0 : 1);
                        // A successful single subscribe also clears the dirty flag, so the next
                        // connect skips resubscribing the stored list.
                        PushServiceManager.this.getPreferences().edit().putBoolean("subscriptionDirty", false).apply();
                        return true;
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, "Error subscribing", ex);
                        callback.onFailure(ex);
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        callback.onSuccess("true");
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Same parked-retry, QoS and callback-thread rules as subscribe, with the topic built by
     * buildEventTopic instead of toSubscriptionTopic.
     */
    final void subscribeEvent(final String event, final String subject, final boolean live, final Callback<String> callback) {

        synchronized (PushServiceManager.class) {
            if (!isConnected()) {
                eventBus.register(new Object() {

                    @SuppressWarnings("unused")
                    public final void onEvent(ConnectionStatus status) {
                        if (status == ConnectionStatus.CONNECTED) {
                            PushServiceManager.this.subscribeEvent(event, subject, live, callback);
                            eventBus.unregister(this);
                        }
                    }
                });
                return;
            }
            final String topicName = buildEventTopic(event, subject);
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        Log.d(LOG_TAG, "Subscribing on event " + topicName);
                        instanceClient.mqttClient.subscribe(topicName, live ? 0 : 1);
                        PushServiceManager.this.getPreferences().edit().putBoolean("subscriptionDirty", false).apply();
                        return true;
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, "Error subscribing on event", ex);
                        callback.onFailure(ex);
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        callback.onSuccess("true");
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }


    /**
     * With application id A and user id U: "news" gives app/A/user/public/news; "private/news"
     * gives app/A/user/U/news; "group/news" gives app/A/user/public/news, dropping the first
     * segment; "a/b/c" throws IllegalArgumentException. The test is contains, so any two-segment
     * name holding "private/" maps to the user's own topic.
     */
    final String toSubscriptionTopic(String channel) {
        String[] seg = channel.split("/");
        if (seg.length == 1) {
            return buildUserTopic("public", channel);
        } else if (seg.length == 2) {
            if (channel.contains("private/")) {
                String channelName = seg[1];
                return buildUserTopic(userId, channelName);
            } else {
                String channelName = seg[1];
                return buildUserTopic("public", channelName);
            }
        } else {
            throw new IllegalArgumentException("Invalid Channel Name " + channel);
        }
    }

    private String buildUserTopic(String user, String channel) {
        StringBuilder sb = new StringBuilder();
        sb.append("app/").append(applicationId);
        sb.append("/user/").append(user).append("/").append(channel);
        return sb.toString();
    }

    /**
     * Used by the resubscribe step of ConnectTask. "news" gives app/A/user/U/news and "X/news"
     * keeps both segments as app/A/user/X/news; three or more segments throw, which inside
     * ConnectTask aborts the whole batch and is only logged.
     */
    private String buildChannelTopic(String channel) {
        String[] seg = channel.split("/");
        if (seg.length == 2) {
            StringBuilder sb = new StringBuilder();
            sb.append("app/").append(applicationId);
            sb.append("/user/").append(channel);
            return sb.toString();
        } else if (seg.length == 1) {
            StringBuilder sb = new StringBuilder();
            sb.append("app/").append(applicationId);
            sb.append("/user/").append(userId).append("/").append(channel);
            return sb.toString();
        } else {
            throw new IllegalArgumentException("Invalid Channel Name " + channel);
        }
    }

    /**
     * "E", "S" gives app/A/event/E/S; parseMessage later reads E at index 3 and S at index 4.
     */
    final String buildEventTopic(String event, String subject) {
        StringBuilder sb = new StringBuilder();
        sb.append("app/").append(applicationId);
        sb.append("/event/").append(event).append("/").append(subject);
        return sb.toString();
    }

    /**
     * Positions after splitting a topic on "/": 0 is "app", 1 the application id, 2 the kind such
     * as user, event or delivery, and 3 and 4 the two segments that follow.
     */
    private static final int EVENT_CATEGORY_INDEX = 3;
    private static final int CHANNEL_INDEX = 4;

    /**
     * A topic with fewer than five segments throws ArrayIndexOutOfBoundsException; in the delivery
     * and event branches of parseMessage that propagates out of messageArrived, because
     * parseMessage is called there before the try.
     */
    private static String extractChannelSegment(String topicName) {
        return topicName.split("/")[CHANNEL_INDEX];
    }

    private static String extractTopicPrefix(String topicName) {
        String[] parts = topicName.split("/");
        return parts[EVENT_CATEGORY_INDEX] + "/" + parts[CHANNEL_INDEX];
    }

    /**
     * A missing or empty user is set to "*" on the message itself, and "*" maps to "public".
     * Example: user null, channel "default" gives app/A/publish/public/default. The message goes
     * out at QoS 1, not retained, so a failure is queued offline by publishWithFallback.
     */
    public void publish(final PushMessage pushMessage, final Callback<Boolean> callback) {
        if (pushMessage.getUser() == null || pushMessage.getUser().isEmpty()) {
            pushMessage.setUser("*");
        }
        String user = pushMessage.getUser().equals("*") ? "public" : pushMessage.getUser();
        StringBuilder sb = new StringBuilder();
        sb.append("app/").append(applicationId);
        sb.append("/publish/").append(user).append("/").append(pushMessage.getChannel());
        String topicName = sb.toString();
        final String finalJsonString = pushMessage.toJson();
        publishWithFallback(topicName, finalJsonString, false, false, callback);
    }

    /**
     * Offline, this parks a retry on EventBus, may post a tracking or fallback event, and leaves
     * the callback uncalled until the retry runs. Connected, it publishes on a background thread
     * with the same callback-thread split as subscribe.
     */
    final void publishInternal(final String topic, final String payload, final boolean publishLive, final boolean retained, final Callback<Boolean> callback) {

        if (!isConnected()) {
            eventBus.register(new Object() {

                @SuppressWarnings("unused")
                public final void onEvent(ConnectionStatus status) {
                    if (status == ConnectionStatus.CONNECTED) {
                        try {
                            // At reconnect EventDispatcher may veto the retry for this payload;
                            // the listener unregisters itself in both cases.
                            if(EventDispatcher.getInstance().ignoreRetryPublishEvent(payload)){
                                Log.d(PushConstants.TAG, "-- Ignore publishing delivered events..... by fallback request for fallback publish.  topic = " + topic);
                                eventBus.unregister(this);
                                return;
                            }
                            publishInternal(topic, payload, publishLive, retained, callback);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        eventBus.unregister(this);
                    }
                }
            });
            // Track topics: "app/A/track/opened" gives eventName "opened", and the payload with
            // that name added is posted as {type: 2, data: payload} under
            // NotConnectedToPushTrackEvent. A payload that is not JSON is logged and nothing is
            // posted.
            if (topic.contains("app/" + applicationId + "/track/")) {
                JSONObject jsonObject = new JSONObject();
                try {
                    JSONObject json = new JSONObject(payload);
                    String eventName = topic.split("/")[EVENT_CATEGORY_INDEX];
                    json.put("eventName", eventName);
                    jsonObject.put("type", 2);
                    jsonObject.put("data", json);
                    CommunicateEvent event = new CommunicateEvent(jsonObject, EventStatus.NotConnectedToPushTrackEvent);
                    eventBus.post(event);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (topic.contains("app/" + applicationId + "/event/clientEvent/")) {
                // just try for clientEvents
                eventBus.post(EventStatus.NeedToSendWithFallbackRequest);
            }
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    Log.d(LOG_TAG, "Publishing on topic " + topic + ": " + payload.getBytes("UTF8"));
                    // QoS 0 for live and 1 otherwise; the retained flag is passed through
                    // unchanged and the payload is sent as UTF-8 bytes.
                    instanceClient.mqttClient.publish(topic, payload.getBytes("UTF8"), publishLive ? 0 : 1, retained);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Error publishing", ex);
                    callback.onFailure(ex);
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    callback.onSuccess(true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * On a failed non-live publish, saves an entry "topic_:_payload_:_1_:_retained" in the
     * "offlineCache" preference, for example "app/A/publish/public/default_:_{...}_:_1_:_false",
     * then forwards the failure. The cache is a Set, so an identical entry is kept once. Calls
     * parked while offline never reach onFailure here and are not cached.
     */
    final void publishWithFallback(final String publishTopic, final String publishPayload, final boolean publishLive, final boolean retained, final Callback<Boolean> callback) {
        // Publish over MQTT
        try {
            publishInternal(publishTopic, publishPayload, publishLive, retained, new Callback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    callback.onSuccess(data);
                }

                @Override
                public void onFailure(Throwable e) {
                    if (!publishLive) {
                        Log.i(LOG_TAG, "Storing offline message " + publishTopic + ": " + publishPayload);
                        Collection<String> offlineCache = new HashSet<String>(50);
                        Set<String> dataCache = getPreferences().getStringSet("offlineCache", null);
                        if (dataCache != null) {
                            offlineCache.addAll(dataCache);
                        }
                        offlineCache.add(publishTopic + "_:_" + publishPayload + "_:_1_:_" + retained);
                        getPreferences().edit().putStringSet("offlineCache", new HashSet<String>(Arrays.asList(offlineCache.toArray(new String[offlineCache.size()])))).apply();
                    }
                    callback.onFailure(e);
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown synchronously by publishInternal before any background
            // work starts.
            callback.onFailure(e);
        }
    }

    /**
     * Every setting, cache and flag in this class lives in this one private preferences file.
     */
    final SharedPreferences getPreferences() {
        return context.getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The WeakReference lets the service be collected even while a client still holds this binder;
     * close drops the reference entirely.
     */
    public final class LocalBinder<S> extends Binder {
        private WeakReference<S> serviceRef;

        public LocalBinder(S service) {
            serviceRef = new WeakReference<S>(service);
        }

        public S getService() {
            return serviceRef.get();
        }

        public void close() {
            serviceRef = null;
        }
    }

    /**
     * The constructor runs on the caller's thread and marks the client connecting; doInBackground
     * connects, resubscribes, replays the offline cache, and clears the connecting flag at the end
     * whether it succeeded or failed.
     */
    public final class ConnectTask extends AsyncTask<Integer, String, Integer> {
        public ConnectTask() {

            // With no client, or one already connecting, the constructor returns without posting
            // CONNECTING or setting the flag, yet the task still runs once executed.
            if (instanceClient == null) {
                Log.d(LOG_TAG, "We haven't instanceClient");
                return;
            } else if (instanceClient.connecting) {
                Log.d(LOG_TAG, "We have client and is connecting, don't connect again");
                return;
            }
            eventBus.post(ConnectionStatus.CONNECTING);
            instanceClient.setConnecting(true);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            Log.e(LOG_TAG, "ConnectTask DoInBackground");
            try {
                // Reloaded before connect so the ids and credentials used are those stored now.
                loadSettings();
                instanceClient.connect();
                Log.i(LOG_TAG, "Connected to ADP Chabok " + applicationId + "/" + userId + "/" + installationId);
                // This post wakes every parked subscribe, subscribeEvent and publishInternal
                // listener, which rerun their calls at this point.
                eventBus.post(ConnectionStatus.CONNECTED);
                // Subscribe for channels already exists if connected
                synchronized (PushServiceManager.class) {
                    if (isConnected()) {
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                try {
                                    Object[] topics = null;
                                    Set<String> subscriptions = getPreferences().getStringSet("topics", new HashSet<String>());
                                    String[] subscriptionsItem = subscriptions.toArray(new String[subscriptions.size()]);
                                    // A missing flag counts as dirty, so the first connect on a
                                    // fresh install subscribes; when the flag is false the empty
                                    // array makes the task return false without subscribing.
                                    if (!getPreferences().getBoolean("subscriptionDirty", true)) {
                                        topics = new Object[]{};
                                    } else {
                                        ArrayList<String> topicList = new ArrayList<String>();
                                        ArrayList<Integer> qosList = new ArrayList<Integer>();

                                        for (int i = 0; i < subscriptionsItem.length; i++) {
                                            String topic = buildChannelTopic(subscriptionsItem[i]);
                                            topicList.add(topic);
                                            qosList.add(1);
                                        }

                                        topicList.add(buildChannelTopic(installationId));
                                        qosList.add(1);
                                        if (AdpPushClient.get().deliveryTopicEnabled()) {
                                            // The "#" wildcard matches every delivery topic below
                                            // this user.
                                            topicList.add("app/" + applicationId + "/delivery/" + userId + "/#");
                                            qosList.add(1);
                                        }

                                        int[] qosArr = new int[qosList.size()];
                                        int index = 0;
                                        for (Integer i : qosList) {
                                            qosArr[index++] = i;
                                        }
                                        String[] topicArr = topicList.toArray(new String[topicList.size()]);
                                        // Packed as [topic array, QoS array]; indices 0 and 1 are
                                        // cast back below.
                                        topics = new Object[]{topicArr, qosArr};
                                    }
                                    if (topics.length == 0) {
                                        return false;

                                    }
                                    Log.i(LOG_TAG, "Subscribing to " + Arrays.toString((String[]) topics[0]));
                                    instanceClient.mqttClient.subscribe((String[]) topics[0], (int[]) topics[1]);
                                    Log.i(LOG_TAG, "Subscribed to " + Arrays.toString((String[]) topics[0]));
                                    // Cleared only after the batch subscribe returns without
                                    // throwing, so a failed batch is retried on the next connect.
                                    getPreferences().edit().putBoolean("subscriptionDirty", false).apply();
                                } catch (Exception ex) {
                                    Log.e(LOG_TAG, "Error subscribing", ex);
                                }
                                return true;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                boolean subdone = result;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                // publish offline messages
                Collection<String> offlineCache = new HashSet<String>(50);
                Set<String> dataCache = getPreferences().getStringSet("offlineCache", null);
                if (dataCache != null) {
                    offlineCache.addAll(dataCache);
                }
                // The stored set is emptied before replay so entries being retried are not
                // duplicated; a replay that fails again re-adds itself through
                // publishWithFallback.
                getPreferences().edit().putStringSet("offlineCache", new HashSet<String>()).apply();

                for (String ock : offlineCache) {
                    String[] vals = ock.split("_:_");
                    // A payload containing "_:_" splits into more than four parts and is logged
                    // and dropped. Replays always pass retained false whatever was stored, and
                    // their callbacks do nothing.
                    if (vals.length == 4) {
                        try {
                            publishWithFallback(vals[0], vals[1], false, false, new Callback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean data) {
                                    // nothing to do
                                }

                                @Override
                                public void onFailure(Throwable e) {
                                    // nothing to do
                                }
                            });
                        } catch (Exception ex) {
                            Log.e(LOG_TAG, "Error publishing offline msg " + vals[1]);
                        }
                    } else {
                        Log.e(LOG_TAG, "Error in parsing offline message " + Arrays.toString(vals));
                    }
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "Connect Exception: " + e.toString());
                // Classified by the exception's text: a message mentioning SocketTimeoutException
                // posts SOCKET_TIMEOUT, one mentioning ECONNREFUSED posts CONNECTION_REFUSED,
                // anything else posts CONNECTION_ERROR.
                if(e.toString().contains("SocketTimeoutException")){
                    Log.e(LOG_TAG, "Send timeout event to State Machine: " + e.getMessage());
                    eventBus.post(EventStatus.SOCKET_TIMEOUT);
                } else if(e.toString().contains("ECONNREFUSED")){
                    Log.e(LOG_TAG, "Connection refused: " + e.toString());
                    eventBus.post(EventStatus.CONNECTION_REFUSED);
                } else{
                    eventBus.post(EventStatus.CONNECTION_ERROR);
                }

                // Some error occurred, log it and then re-establish the
                // connection if needed
                if (NetworkUtils.isConnected(context) && !(e instanceof IllegalStateException)) {
                    scheduleReconnect();
                }

            }
            // Clears the flag on both paths so a later connectIfNeeded or reconnect is not blocked
            // by a stale connecting state.
            if (instanceClient != null) {
                instanceClient.setConnecting(false);
            }
            return 0;
        }

    }

    /**
     * Sends one keep-alive and rearms the next alarm only when that send succeeds; after a failure
     * no alarm is armed here.
     */
    public final class KeepAliveTask extends AsyncTask<Integer, String, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            if (instanceClient.mqttClient == null) {
                Log.e(LOG_TAG, "Try to send keepalive when there isn't any mqttClient");
                return 0;
            }
            try {
                Log.i(LOG_TAG, "Sending keepAlive");
                instanceClient.mqttClient.sendKeepAlive();
                Log.i(LOG_TAG, "Sending keepAlive Done");
                scheduleKeepAlive();
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Sending keepAlive Error : " + ex.getMessage(), ex);
            }
            return 0;
        }
    }

    /**
     * Holds the MQTT client and the connecting flag that the outer guards read, and serves as the
     * client's callback for lost connections, arrivals and deliveries.
     */
    public final class MqttConnection implements MqttCallback {
        KeepAliveMqttClient mqttClient;
        boolean connecting;
        private boolean connectedMobile;

        /**
         * Builds an initial client with id "A/U/I"; a missing id leaves mqttClient null, the error
         * is only logged, and connect later builds the client.
         */
        public MqttConnection() {
            try {
                connectedMobile = NetworkUtils.isConnectedMobile(context);
                String reason = null;
                String uri = null;

                Log.d(LOG_TAG, "Try to connect MQTT");

                if (applicationId == null) {
                    reason = "appId not set";
                    throw new IllegalStateException(reason);
                }

                if (userId == null) {
                    reason = "userId not set";
                    throw new IllegalStateException(reason);
                }

                if (installationId == null) {
                    reason = "installationId not set";
                    throw new IllegalStateException(reason);
                }

                String clientId = applicationId + "/" + userId + "/" + installationId;

                uri = "tcp://";
                if (useSecure) {
                    uri = "ssl://";
                }
                Log.d(LOG_TAG, "Broker Host " + uri + host + port);
                mqttClient = new KeepAliveMqttClient(uri + host + port, clientId, null);
            } catch (Exception ex) {
                Log.e(LOG_TAG,"Connection initialization error: " + ex.toString());
            }
        }

        /**
         * Disconnects only a connected client, waiting up to 5000 ms, then closes it in every
         * case; errors in either step are logged and swallowed.
         */
        public void disconnectExistingClient() {

            if (mqttClient == null) {
                Log.d(LOG_TAG, "There isn't any client to disconnect");
                return;
            }
            if (mqttClient.isConnected()) {
                try {
                    Log.d(LOG_TAG, "Try to disconnecting");
                    mqttClient.disconnect(5000);
                    // DISCONNECTED is posted only when the disconnect call succeeded.
                    eventBus.post(ConnectionStatus.DISCONNECTED);
                    Log.d(LOG_TAG, "Disconnected from instanceClient");
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Error Disconnecting");
                }
            }
            try {
                mqttClient.close();
                Log.d(LOG_TAG, "instanceClient Closed");
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Error closing instanceClient");
            }
        }

        /**
         * Releases the Wi-Fi lock and cancels any pending reconnect before each attempt, then
         * always builds a fresh client, even when one exists. A missing id throws
         * IllegalStateException before a client is created.
         */
        public void connect() throws Exception {

            String reason = null;
            String uri = null;
            Log.d(LOG_TAG, "Try to connect MQTT");

            releaseWifiLock();
            cancelReconnect();

            if (mqttClient != null) {
                Log.d(LOG_TAG, "We already have an initialized client " + mqttClient.isConnected());
            }

            uri = "tcp://";
            if (useSecure) {
                uri = "ssl://";
            }
            Log.d(LOG_TAG, "Broker Host " + uri + host + port);

            if (applicationId == null) {
                reason = "appId not set";
                throw new IllegalStateException(reason);
            }

            if (userId == null) {
                reason = "userId not set";
                throw new IllegalStateException(reason);
            }

            if (installationId == null) {
                reason = "installationId not set";
                throw new IllegalStateException(reason);
            }

            String clientId = applicationId + "/" + userId + "/" + installationId;
            mqttClient = new KeepAliveMqttClient(uri + host + port, clientId, null);
            mqttClient.setCallback(this);

            MqttConnectOptions options = new MqttConnectOptions();
            options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            options.setUserName(username);
            options.setPassword(password.toCharArray());
            // With cleanSession false the broker keeps this client id's session, so QoS 1 messages
            // sent while the device was away can arrive after the reconnect.
            options.setCleanSession(false);
            // Seconds from getKeepAliveInterval, for example 180 on mobile data with no override.
            options.setKeepAliveInterval(getKeepAliveInterval());
            options.setConnectionTimeout(30);
            Log.d(LOG_TAG, "Try to connect client to server");
            // here is calling connect
            mqttClient.connect(options);
            // The keep-alive alarm and Wi-Fi lock are armed only after connect returns; if connect
            // throws, both stay released.
            scheduleKeepAlive();

            // reset reconnectDelay
            reconnectDelay = 2000;

        }

        public boolean isConnected() {
            if (mqttClient == null) {
                return false;
            }
            return mqttClient.isConnected();
        }

        public boolean isConnecting() {
            return connecting;
        }

        public void setConnecting(boolean connecting) {
            this.connecting = connecting;
        }

        // MQTT Callback
        @Override
        public void connectionLost(Throwable cause) {
            Log.e(LOG_TAG, "connection lost(ScreenOn=" + screenOn + ", isCleanUp=" + cleanUpFlag + "): " + cause);
            // Cleared so the reconnect guards do not treat the dead connection as still
            // connecting.
            connecting = false;
            eventBus.post(ConnectionStatus.DISCONNECTED);
            releaseWifiLock();

            // Despite the variable's name, this checks for any network, not Wi-Fi only.
            boolean connectedWiFi = NetworkUtils.isConnected(context);
            if (connectedWiFi) {
                // reconnect only while the screen is on
                if (screenOn && !cleanUpFlag) {
                    reconnect();
                }
            }
        }

        @Override
        public void messageArrived(String topicName, MqttMessage message) throws Exception {
            Log.i(LOG_TAG, "Got message on " + topicName + ": " + new String(message.getPayload()) + " length=" + message.getPayload().length);
            // Each arrival pushes the keep-alive alarm out by a full interval from now.
            scheduleKeepAlive();
            final String json = new String(message.getPayload());
            ChabokMessage parsedMessage = parseMessage(topicName, json);

            try {
                boolean isNewMessage = false;
                // A message with no id leaves isNewMessage false and is dropped as a duplicate; a
                // new id causes the whole seen collection to be rewritten to "dataCache".
                if (parsedMessage.getId() != null && !seenMessageIds.contains(parsedMessage.getId())) {
                    isNewMessage = seenMessageIds.add(parsedMessage.getId());
                    // Update cache
                    getPreferences().edit().putStringSet("dataCache", new HashSet<String>(Arrays.asList(seenMessageIds.toArray(new String[seenMessageIds.size()])))).apply();
                }
                if (!isNewMessage) {
                    Log.i(LOG_TAG, "Ignore duplicate message(" + topicName + ", " + json + ")");
                    return;
                }

                if (parsedMessage instanceof PushMessage) {
                    PushMessage pushMessage = (PushMessage) parsedMessage;

                    if (pushMessage.getData() != null) {
                        // The first word of the command selects the action; any command message,
                        // known or not, returns without being dispatched.
                        if (pushMessage.getData().optString("chabokCmd", null) != null) {
                            String[] parts = pushMessage.getData().optString("chabokCmd", "").split(" ");
                            Log.i(LOG_TAG, "Push Command " + parts[0] + ": " + pushMessage.getData());

                            switch (parts[0].toLowerCase()) {
                                // With exactly three words, the second is the audience and the
                                // third the text; otherwise it goes to this user with a default
                                // text, sent through publish.
                                case "johndoe":
                                    String audience = userId;
                                    String text = "Please enter a text";
                                    if (parts.length == 3) {
                                        audience = parts[1];
                                        text = parts[2];
                                    }
                                    try {
                                        final PushMessage msg = new PushMessage();
                                        msg.setId("push-command-" + System.currentTimeMillis());
                                        msg.setCreatedAt(System.currentTimeMillis());
                                        msg.setBody(text);
                                        msg.setChannel("default");
                                        msg.setUser(audience);

                                        publish(msg, new Callback<Boolean>() {
                                            @Override
                                            public void onSuccess(Boolean data) {
                                                Log.d(LOG_TAG, "Ack to server, Push message was published successfully . MessageId : " + msg.getId());
                                            }

                                            @Override
                                            public void onFailure(Throwable e) {
                                                Log.d(LOG_TAG, "Ack To Server Failed");

                                            }
                                        });

                                    } catch (Exception ex) {
                                        Log.e(LOG_TAG, "Error in echo command " , ex);
                                    }
                                    break;
                                case "set-ka-data":
                                    if (parts.length > 1) {
                                        // Short.valueOf throws on a non-number or a value above
                                        // 32767, and the outer catch only logs it. A positive
                                        // value overrides the mobile keep-alive; zero or less
                                        // removes the key, so getKeepAliveInterval falls back to
                                        // 180. The new value is used at the next scheduleKeepAlive
                                        // or connect.
                                        short keepAlive = Short.valueOf(parts[1]);
                                        if (keepAlive > 0) {
                                            getPreferences().edit().putInt("ka-data", keepAlive).commit();
                                        } else {
                                            getPreferences().edit().remove("ka-data").commit();
                                        }
                                    }
                                    break;
                                case "set-ka-wifi":
                                    if (parts.length > 1) {
                                        // Same rules for the Wi-Fi key, whose fallback is 300
                                        // seconds.
                                        short keepAlive = Short.valueOf(parts[1]);
                                        if (keepAlive > 0) {
                                            getPreferences().edit().putInt("ka-wifi", keepAlive).commit();
                                        } else {
                                            getPreferences().edit().remove("ka-wifi").commit();
                                        }
                                    }
                                    break;
                            }
                            return;
                        }
                    }

                    // Skip expired messages
                    if (pushMessage.getExpireAt() > 0) {
                        if (pushMessage.getExpireAt() < System.currentTimeMillis()) {
                            return;
                        }
                    }

                    // Messages whose body has this prefix are dropped here, after their id was
                    // already recorded as seen.
                    if (pushMessage.getBody().startsWith("BIBB")) {
                        // Ignore mock item
                        return;
                    }

                    // Check In-App Messages
                    if (pushMessage.isInApp() && AdpPushClient.get().isFreshStart()) {
                        pendingInAppMessages.add(topicName + "_BAHDRPA_" + json);
                        getPreferences().edit().putStringSet("pendingInAppMsgs", new HashSet<String>(Arrays.asList(pendingInAppMessages.toArray(new String[pendingInAppMessages.size()])))).commit();
                        return;
                    }
                }
                // Dispatch other messages
                dispatchMessage(parsedMessage, json);

            } catch (Exception ex) {
                Log.e(LOG_TAG, "Error handling message on " + topicName + ": " + json, ex);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            // Each completed delivery also pushes the keep-alive alarm out; the payload is parsed
            // as JSON and posted as PublishDelivered, and a payload that is not JSON is only
            // logged.
            scheduleKeepAlive();
            Log.i(LOG_TAG, "Publish delivered to server on topic " + Arrays.toString(token.getTopics()) + ": " + token.getMessageId());
            try {
                if (token.getMessage() != null) {
                    String messageStr = new String(token.getMessage().getPayload());
                    JSONObject json = new JSONObject(messageStr);
                    CommunicateEvent event = new CommunicateEvent(json, EventStatus.PublishDelivered);
                    eventBus.post(event);
                }
            } catch (MqttException ex) {
                ex.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Example: 180 seconds gives an alarm 180000 ms ahead on the elapsed-realtime clock, which
     * wall-clock changes do not move. From KitKat on, set may be batched by the system, so
     * setExact is used there. The Wi-Fi lock is created and acquired only when none is held, and
     * stays held until releaseWifiLock.
     */
    final void scheduleKeepAlive() {
        long keepAliveMillis = getKeepAliveInterval() * 1000;
        Log.i(LOG_TAG, "Scheduling keepalive timer in " + keepAliveMillis + "ms.");
        PendingIntent pendingIntent = createActionIntent("KEEP_ALIVE");
        alarmManager.cancel(pendingIntent);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + keepAliveMillis, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + keepAliveMillis, pendingIntent);
        }

        if (wifiLock == null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PushService");
            wifiLock.acquire();
        }

    }

}
