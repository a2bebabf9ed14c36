package com.lorredex.push;

import util.JsonUtils;
import util.PropertyHelper;

import model.Installation;
import model.PushModel;
import rest.Repository;
import rest.RestAdapter;

import callbacks.ModelCallback;
import callbacks.RequestInterceptor;

import de.greenrobot.event.EventBus;

import remoting.ResponseCallbacks;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lorredex.push.service.RegistrationIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdpPushClient {

    public static final String TAG = AdpPushClient.class.getName();

    public static final String SDK_VERSION = "2.18.0";

    public static final String PUSH_DELIVERY_RECEIVED_INTENT = "com.lorredex.push.client.DLVRECEIVE";
    public static final String PUSH_MSG_RECEIVED_INTENT = "com.lorredex.push.client.MSGRECEIVE";
    public static final String PUSH_MSG_RECEIVED_TOPIC = "com.lorredex.push.client.MSGRECVD_TOPIC";
    public static final String PUSH_MSG_RECEIVED_MSG = "com.lorredex.push.client.MSGRECVD_MSGBODY";
    public static final String USE_BADGE_COUNT = "com.lorredex.push.client.BadgeCount";
    public static final String ADVERTISING_ID_ENABLED = "com.lorredex.push.client.ADVERTISING_ID_ENABLED";
    public static final String SHOW_ONLY_CHABOK_NOTIFICATIONS = "com.lorredex.push.client.SHOW_ONLY_CHABOK_NOTIFICATIONS";
    public static final String DISABLE_REALTIME = "com.lorredex.push.client.DISABLE_REALTIME";
    public static final int PUSH_NOTIFICATION_UPDATE = 2;

    public static final String APPLICATION_LAUNCH = "AppLaunched";
    public static final String APPLICATION_LAUNCH_TS = "AppLaunchTs";

    public static final String ACTIVITY_KEY = "MainActivityClassName";
    public static final String PURCHASE_EVENT_NAME = "purchase";

    private static final int TOTAL_RETRIES = 10;
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    public static String packageName;
    private static boolean FORCE_STICKY = false;

    static int failed_tries = 0;
    private static Collection<String> notifs = new RingBuffer<>(200);

    private static AdpPushClient pushClientInstance = null;

    Set<NotificationHandler> handlers = new HashSet<NotificationHandler>();

    private boolean restartServiceState = false;

    private RestAdapter adapter;

    private boolean isFreshStart = false;

    boolean registeredOnce = false;
    boolean registering = false;
    boolean isNewInstall = false;

    private long lastLaunchTime;
    private long installDate;

    boolean isLaunched = false;

    EventBus eventBus = EventBus.getDefault();

    private Context context;
    private Class activityClass;

    private Activity currentActivity;

    private ChabokNotificationAction lastNotificationAction;

    OnDeeplinkResponseListener onDeeplinkResponseListener;

    private String defaultTracker;

    /**
     * ****************************** User And Installation Parameters
     * ****************************
     */

    private String userId;

    private String senderId;
    private String appId;
    private String apiKey;

    private HashMap<String, Object> userInfo = new HashMap<>();
    private String[] channels = new String[]{"default"};

    private JSONObject notificationSettings;

    private ForegroundManager foreground;

    private boolean useSecure = true;
    private boolean useDev = true;

    private int notificationIcon = -1;
    private int notificationIconSilhouette = -1;

    //Fallback
    private EventDispatcher communicateFallbackMachine;

    private static final String GUEST_TAG = "CHABOK_GUEST";

    private AdpPushClient(Context context, Class activity, String appId, String apiKey,
        String username, String password, String senderId, boolean forceDetectSenderId) {

        communicateFallbackMachine = EventDispatcher.getInstance();

        Log.i(TAG, "Creating a new AdpPushClient instance");
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {

        }

        isFreshStart = true;

        validateAndPopulate(context, activity, appId, apiKey,
            username, password, senderId, forceDetectSenderId);

        eventBus.register(this);

        if (!checkPlayServices()) {
            getSharedPreferences().edit().putBoolean("noGCM", true).apply();
            Log.w(TAG, "No valid Google Play Services found.");
        }//
        else {
            getSharedPreferences().edit().putBoolean("noGCM", false).apply();
        }

        if (shouldBeSticky() && hasProtectedAppSupport()) {
            eventBus.post(AppState.PROTECTED_GRANT_NEEDED);
        }

        foreground = ForegroundManager.get(getApplicationContext());
        foreground.addListener(new AppListener() {
            @Override
            public void onBecameForeground(Class activity) {

                if (isFreshStart) {
                    updateLaunchStats();

                    eventBus.post(AppState.LAUNCH);
                    if (isNewInstall) {
                        eventBus.post(AppState.INSTALL);
                    }
                    doRegister();
                    isFreshStart = false;
                }

                if (isAutoResetBadge()) {
                    resetBadge();
                }

                PushService.performAction(getApplicationContext(), "START");

                if (!shouldBeSticky()) {
                    resetBackgroundTimer();
                }

                eventBus.post(AppState.FOREGROUND);
            }

            @Override
            public void onBecameBackground() {

                if (!shouldBeSticky()) {
                    startBackgroundTimer();
                }

                eventBus.post(AppState.BACKGROUND);

            }
        });

        try {
            ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    currentActivity = activity;
                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });
        } catch (Exception e) {
        }

        initializeAdapter();
    }

    public static AdpPushClient init(Context context, Class activity, String appId, String apiKey,
        String username, String password) {
        return init(context, activity, appId, apiKey, username, password, null, true);
    }

    public static AdpPushClient init(Context context, Class activity, String appId, String apiKey,
        String username, String password, String senderId) {
        return init(context, activity, appId, apiKey, username, password, senderId, false);
    }

    private static AdpPushClient init(Context context, Class activity, String appId, String apiKey,
        String username, String password, String senderId, boolean forceDetectSenderId) {

        if (pushClientInstance == null) {
            synchronized (AdpPushClient.class) {
                if (pushClientInstance == null) {


                    pushClientInstance = new AdpPushClient(
                        context,
                        activity,
                        appId,
                        apiKey,
                        username,
                        password,
                        senderId,
                        forceDetectSenderId);
                    packageName = context.getPackageName();

                    EventBus.getDefault().post(AppState.INITIALIZED);
                }
            }
        }

        return pushClientInstance;
    }

    public static synchronized AdpPushClient get() {
        if (pushClientInstance == null) {
            throw new IllegalStateException(
                "AdpPushClient not initialized, " +
                    "Make sure to call AdpPushClient.init in your Application class onCreate()." +
                    " Please see https://docs.example/setup"
            );
        }
        return pushClientInstance;
    }

    static boolean hasNotified(String msgId) {
        return notifs.contains(msgId);
    }

    private void initializeAdapter() {
        String baseUrl = "http://" + PushConstants.serverHost + ":80/api/";
        String serverHost = PushConstants.serverHost;
        String serverPort = ":1880";

        useDev = getSharedPreferences().getBoolean("useDev", true);

        if (useSecure) {
            String subDomain = "";
            if(!appId.equalsIgnoreCase("DEMO_APP_ID")
                && !appId.equalsIgnoreCase("PUSH_APP_ID")
                && !appId.equalsIgnoreCase("DEMO_APP_ID")){
                subDomain = appId.split("-demo")[0] + ".";
            }
            baseUrl = "https://" + subDomain + PushConstants.serverHost + ":443/api/";
            serverHost = subDomain + PushConstants.serverHost;
            serverPort = ":4443";
        }
        if (useDev){
            baseUrl = "http://sandbox.server.example:80/api/";
            serverHost = "sandbox.server.example";
            serverPort = ":1880";
        }
        if (useDev && useSecure){
            baseUrl = "https://sandbox.server.example:443/api/";
            serverHost = "sandbox.server.example";
            serverPort = ":4443";
        }

        getSharedPreferences().edit().putString("host", serverHost).putString("port", serverPort).putBoolean("useSecure", useSecure).apply();

        adapter = new RestAdapter(getApplicationContext(), baseUrl);
        adapter.setAccessToken(apiKey);
    }

    private void validateAndPopulate(Context context,
                                     Class activity,
                                     String appId,
                                     String apiKey,
                                     String username,
                                     String password,
                                     String senderId,
                                     boolean forceDetectSenderId) {
        if (context == null) {
            throw new IllegalArgumentException("No Context passed, PushClient needs your application context");
        }
        this.context = context;

        if (activity == null) {
            throw new IllegalArgumentException("No Handler Activity Class passed, PushClient needs a work on a activity");
        }
        this.activityClass = activity;

        //persist the MainActivity to SharedPreferences
        getSharedPreferences().edit().putString(ACTIVITY_KEY, getActivityClass().getName()).apply();

        if (username == null) {
            throw new IllegalArgumentException("Please provide your username");
        }
        getSharedPreferences().edit().putString("username", encrypt(username)).apply();

        if (password == null) {
            throw new IllegalArgumentException("Please provide your password");
        }
        getSharedPreferences().edit().putString("password", encrypt(password)).apply();

        if (appId == null) {
            throw new IllegalArgumentException("Pleas provide your application ID");
        }

        String appIdLocal = appId;
        String senderIdLocal = senderId;

        if(forceDetectSenderId) {
            String[] mixAppId = appId.split("/");
            appIdLocal =  mixAppId[0];
            if (mixAppId.length != 2) {
                throw new IllegalArgumentException("Application ID should be in `APP_ID/SENDER_ID` format.\n Read more http://docs.example/app-id . For example: myapp/123456789***");
            } else {
                senderIdLocal = mixAppId[1];
            }
        }

        this.apiKey = apiKey;
        this.appId = appIdLocal;
        this.senderId = senderIdLocal;

        getSharedPreferences().edit().putString("senderId", encrypt(senderIdLocal)).apply();
        getSharedPreferences().edit().putString("applicationId", encrypt(appIdLocal)).apply();

        Set<String> tmpChannels = getSharedPreferences().getStringSet("topics", new HashSet<>(Arrays.asList(channels)));
        channels = tmpChannels.toArray(new String[tmpChannels.size()]);


        String notifSettingStr;
        if ((notifSettingStr = getSharedPreferences().getString("notificationSettings", null)) != null) {
            try {
                notificationSettings = new JSONObject(notifSettingStr);
            } catch (JSONException e) {
            }
        }

        Set<String> notifIdSet;
        if ((notifIdSet = getSharedPreferences().getStringSet("notifs", null)) != null) {
            notifs.addAll(notifIdSet);
        }

        isNewInstall = !getSharedPreferences().getBoolean("chabokInstallation", false);

        installDate = getSharedPreferences().getLong("installDate", -1l);
        long currentUnixTime = System.currentTimeMillis();
        if(installDate == -1l) {
            getSharedPreferences().edit().putLong("installDate", currentUnixTime).apply();
            installDate = currentUnixTime;
        }

    }

    private void resetBackgroundTimer() {
        AlarmManager alarmManager;
        if ((alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE)) == null) {
            return;
        }
        alarmManager.cancel(getBackgroundIntent());
    }

    private void startBackgroundTimer() {
        AlarmManager alarmManager;
        if ((alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE)) == null) {
            return;
        }

        PendingIntent pendingIntent = getBackgroundIntent();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 170000, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 170000, pendingIntent);
        }
    }

    private PendingIntent getBackgroundIntent() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), PushService.class);
        intent.setAction("BackgroundTimeExceeded");
        return PendingIntent.getService(getApplicationContext(), 0, intent, 0);
    }

    public void onEvent(final IntentHolder gcmMessage) {
        Log.w(TAG, "New GCM message (foreground:" + isForeground() + "): " + gcmMessage.getIntent().getExtras());

        if (isForeground()) {
            Log.w(TAG, "How is this happening...!? we are in foreground, so ignore GCM message");
            return;
        }

        isReceivedMessage(gcmMessage.getIntent().getExtras().getString("messageId"), new Callback<Boolean>() {

            @Override
            public void onSuccess(Boolean alreadySeen) {
                eventBus.post(new NotificationData(AdpPushClient.this, gcmMessage.getIntent(), true, alreadySeen));
            }

            @Override
            public void onFailure(Throwable throwable) {

            }
        });

    }

    /**
     * @param pushMessage A push object contain the content of message and other necessary information for push
     * @param callback    The callback function which onSuccess or onError can be handled
     */
    public void publish(PushMessage pushMessage, Callback callback) {
        if (isDisabledRealtime()) {
            callback.onFailure(new Throwable(new StringBuilder()
                .append("Could not publish message on '")
                .append(pushMessage.getChannel())
                .append("' channel. ")
                .append("Chabok socket is disabled by adding ")
                .append(DISABLE_REALTIME)
                .append(" meta-tag to AndroidManifest.xml file").toString()));

            return;
        }
        if (pushMessage.getUser().contains("/") || pushMessage.getChannel().contains("/")) {
            callback.onFailure(new Throwable("Channel or user should not contain slashes"));
            return;
        }
        PushServiceManager.getInstance(getApplicationContext()).publish(pushMessage, callback);
    }

    /**
     * @param message  The body of pushMessage to be sent
     * @param callback The callback function which onSuccess or onError can be handled
     */
    public void publish(final String channel, String message, Callback callback) {
        if (isDisabledRealtime()) {
            callback.onFailure(new Throwable(new StringBuilder()
                .append("Could not publish message on '")
                .append(channel)
                .append("' channel. ")
                .append("Chabok socket is disabled by adding ")
                .append(DISABLE_REALTIME)
                .append(" meta-tag to AndroidManifest.xml file").toString()));

            return;
        }
        if (channel.contains("/")) {
            callback.onFailure(new Throwable("Channel should not contain slashes"));
            return;
        }
        PushMessage pushMessage = new PushMessage();
        pushMessage.setId(UUID.randomUUID().toString());
        pushMessage.setCreatedAt(System.currentTimeMillis());
        pushMessage.setBody(message);
        pushMessage.setChannel(channel);

        PushServiceManager.getInstance(getApplicationContext()).publish(pushMessage, callback);
    }

    /**
     * @param user     The user dedicated to this message
     * @param channel  The channel your message is assigned to
     * @param message  The body of pushMessage to be sent
     * @param callback The callback function which onSuccess or onError can be handled
     */
    public void publish(final String user, final String channel, String message, Callback callback) {
        if (isDisabledRealtime()) {
            callback.onFailure(new Throwable(new StringBuilder()
                .append("Could not publish message on '")
                .append(channel)
                .append("' channel. ")
                .append("Chabok socket is disabled by adding ")
                .append(DISABLE_REALTIME)
                .append(" meta-tag to AndroidManifest.xml file").toString()));

            return;
        }
        if (channel.contains("/") || user.contains("/")) {
            callback.onFailure(new Throwable("Channel or user should not contain slashes"));
            return;
        }
        PushMessage pushMessage = new PushMessage();
        pushMessage.setId(UUID.randomUUID().toString());
        pushMessage.setCreatedAt(System.currentTimeMillis());
        pushMessage.setBody(message);
        pushMessage.setChannel(channel);
        pushMessage.setUser(user);

        PushServiceManager.getInstance(getApplicationContext()).publish(pushMessage, callback);
    }

    void publishMessageEvent(String eventName, String message) {

        try {
            JSONObject data = new JSONObject();

            data.put("ts", System.currentTimeMillis());
            emit(EventType.event, eventName, message, data, true, false);
        } catch (Exception e) {
            Log.e(TAG, "Couldnt publish message event " + message, e);
        }
    }

    /**
     * @param eventName Event Name to be published
     * @param data      The body of event to be sent
     */
    public void publishEvent(String eventName, JSONObject data) {
        publishEvent(eventName, data, true, false);
    }

    /**
     * @param eventName Event Name to be published
     * @param data      The body of event to be sent
     */
    public void publishEvent(String eventName, JSONObject data, boolean qos1) {
        publishEvent(eventName, data, qos1, false);
    }

    /**
     * @param eventName Event Name to be published
     * @param data      The body of event to be sent
     */
    public void publishEvent(final String eventName, final JSONObject data, final boolean qos1, final boolean retain) {
        if (isDisabledRealtime()) {
            return;
        }
        JSONObject info = new JSONObject();
        try {
            boolean isLocation = eventName.contentEquals("geo");
            boolean isTestEvent = eventName.contentEquals("matchUserFeedback") && (get().getAppId().contentEquals("DEV_APP_ID") || get().getAppId().contentEquals("DEMO_FEEDBACK_APP_ID"));

            if (isLocation || isTestEvent) {
                data.put("id", UUID.randomUUID().toString());
                data.put("createdAt", System.currentTimeMillis());
                info = data;
            }else {
                info.put("id", UUID.randomUUID().toString());
                info.put("createdAt", System.currentTimeMillis());
                if (data != null) {
                    info.put("data", data);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(getInstallationId() == null){
            final JSONObject finalInfo = info;
            eventBus.register(new Object() {
                public void onEvent(ConnectionStatus event) {
                    if (event == ConnectionStatus.CONNECTED) {
                        emit(EventType.event, eventName, getInstallationId(), finalInfo, qos1, retain);
                        eventBus.unregister(this);
                    }
                }
            });
        }else{
            emit(EventType.event, eventName, getInstallationId(), info, qos1, retain);
        }
    }

    public void publishBackground(String eventName, JSONObject data) {
        if (eventName == null || eventName.isEmpty()) {
            throw new IllegalArgumentException("eventName parameter is null. Please, provide an eventName");
        }
        if (data == null) {
            throw new IllegalArgumentException("data parameter is null. Please, provide a data");
        }

        JSONObject communicate = new JSONObject();
        JSONObject info = new JSONObject();
        try {
            if (eventName.equals("geo")) {
                info = data;
            }else {
                info.put("data", data);
            }
            info.put("eventName", eventName);
            info.put("id", UUID.randomUUID().toString());
            info.put("createdAt", System.currentTimeMillis());
            communicate.put("type", 3);
            communicate.put("data", info);
            CommunicateEvent communicateEvent = new CommunicateEvent(communicate, EventStatus.PublishInBackground);
            eventBus.post(communicateEvent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }



    private void emit(
        EventType eventType,
        String eventName,
        String installationId,
        JSONObject jData,
        boolean qos1,
        boolean retain) {
        String data = "";
        if (jData != null) {
            data = jData.toString();
        }

        PushServiceManager serviceManager = PushServiceManager.getInstance(getApplicationContext());

        String topic = null;
        switch (eventType) {
            case event:
                topic = serviceManager.buildEventTopic(eventName, installationId);
                break;
            case track:
                topic = "app/" + serviceManager.applicationId + "/track/" + eventName + "/" + installationId;
                break;
            default:
                topic = serviceManager.buildEventTopic(eventName, installationId);
        }

        serviceManager.publishWithFallback(topic, data, qos1, retain, new PublishCallback(serviceManager));
    }

    private void isReceivedMessage(String notifId, Callback<Boolean> uiCallback) {
        PushServiceManager.getInstance(getApplicationContext());
        uiCallback.onSuccess(PushServiceManager.containsSeenMessage(notifId));
    }

    public void getStatus(Callback<ConnectionStatus> callback) {
        if (!PushService.isRunning(getApplicationContext())) {
            callback.onSuccess(ConnectionStatus.DISCONNECTED);
            return;
        }
        callback.onSuccess(PushServiceManager.getInstance(getApplicationContext()).getStatus());
    }

    public void setEnableAlertForNotSupportingGcm(boolean show) {
        getSharedPreferences().edit().putBoolean("CHK_SHOW_DIALOG_FOR_NOT_SUPPORT_GCM", show).apply();
    }

    private boolean isEnabledAlertForNotSupportingGcm() {
        return getSharedPreferences().getBoolean("CHK_SHOW_DIALOG_FOR_NOT_SUPPORT_GCM", true);
    }

    public void subscribe(String channelName, final Callback callback) {
        subscribe(channelName, false, callback);
    }

    /**
     * @param channel channel name to be subscribed
     * @param qos1 when false, the channel is also stored in the installation subscriptions
     * @param callback    The callback function which onSuccess or onError can be handled
     */
    public void subscribe(final String channel, boolean qos1, final Callback callback) {

        if (isDisabledRealtime()) {
            return;
        }

        if(!qos1) {
            Set<String> tmpChannels = new HashSet<>(Arrays.asList(channels));
            tmpChannels.add(convertChannelName2OldConvention(channel));
            getSharedPreferences().edit().putStringSet("topics", tmpChannels).apply();
            channels = tmpChannels.toArray(new String[tmpChannels.size()]);

            updateInstallation(new HashMap<String, Object>());

            if(getSenderId() != null) {
                if(channel.startsWith("public/") || !channel.startsWith("private/")) {
                    // Avoid occupying topic slots for private topics
                    RegistrationIntentService.subscribe(channel, getApplicationContext());
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!hasNotificationChannel(channel)) {
                String printChannel = GcmMessageHandler.channelFromTopic(channel);
                createNotificationChannel(channel, printChannel, NotificationManager.IMPORTANCE_DEFAULT);
            }
        }

        PushServiceManager.getInstance(getApplicationContext()).subscribe(channel, qos1, callback);
    }

    private String convertChannelName2OldConvention(String channel) {
        String result;
        if (channel.startsWith("private/")) {
            result = channel.substring(channel.indexOf("/")+1);
        }else if(channel.startsWith("public/")) {
            result = channel;
        }else {
            result = "public/" + channel;
        }
        return result;
    }

    public void unsubscribe(String channel, Callback callback) {
        if (isDisabledRealtime()) {
            return;
        }

        Set<String> tmpChannels = new HashSet<>(Arrays.asList(channels));
        tmpChannels.remove(convertChannelName2OldConvention(channel));
        getSharedPreferences().edit().putStringSet("topics", tmpChannels).apply();
        channels = tmpChannels.toArray(new String[tmpChannels.size()]);


        updateInstallation(new HashMap<String, Object>());

        if(getSenderId() != null) {
            if(channel.startsWith("public/") || !channel.startsWith("private/")) {
                // Avoid occupying topic slots for private topics
                RegistrationIntentService.unsubscribe(channel, getApplicationContext());
            }
        }

        if (hasNotificationChannel(channel)) {
            deleteNotificationChannel(channel);
        }

        PushServiceManager serviceManager = PushServiceManager.getInstance(getApplicationContext());
        synchronized (PushServiceManager.class) {
            if (!serviceManager.isConnected()) {
                callback.onFailure(new Exception("Not Connected"));
                return;
            }
            String topic = serviceManager.toSubscriptionTopic(channel);
            new UnsubscribeTask(serviceManager, topic, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
        }
    }

    public void updateNotificationSettings(String channelName, String sound, boolean alert) {
        if(notificationSettings == null) {
            notificationSettings = new JSONObject();
        }

        JSONObject setting = new JSONObject();
        notificationSettings.remove(channelName);
        try {
            setting.put("sound", sound);
            setting.put("alert", alert);

            notificationSettings.put(channelName, setting);
            getSharedPreferences().edit().putString("notificationSettings", notificationSettings.toString()).apply();

            HashMap<String, Object> userInfo = new HashMap<>();
            HashMap<String, HashMap> notifSettings = getNotificationSettings();
            if (notifSettings != null) {
                userInfo.put("notificationSettings", notifSettings);
            }
            updateInstallation(userInfo);

        } catch (JSONException e) {
        }
    }

    public AdpPushClient addListener(Object handler) {
        if (!eventBus.isRegistered(handler)) {
            eventBus.register(handler);
        }
        return this;
    }

    public AdpPushClient notify(Object o) {
        if (eventBus != null) {
            eventBus.post(o);
        }
        return this;
    }

    public AdpPushClient removeListener(Object handler) {
        if (eventBus.isRegistered(handler)) {
            eventBus.unregister(handler);
        }
        return this;
    }

    public AdpPushClient setPushListener(Object listener) {
        return addListener(listener);
    }

    public AdpPushClient removePushListener(Object listener) {
        return removeListener(listener);
    }

    public AdpPushClient register(String userId) {
        return register(userId, new String[]{});
    }

    public AdpPushClient register(String userId, final String[] topics) {

        if (userId == null
            || userId.trim().equals("")
            || userId.trim().equals("null")) {
            throw new IllegalArgumentException("Please provide a user ID to register with ADP server: " + userId);
        }

        if (!isValid(userId)) {
            throw new IllegalArgumentException("User ID is not valid: " + userId);
        }

        /**
         * in-case of switch from Guest to Normal User
         */
        String guid = getGuestUserId();
        if (guid != null && !userId.contentEquals(guid)) {
            setGuestUserId(null);
        }

        return _register(userId, topics);
    }

    public AdpPushClient registerAsGuest() {
        return registerAsGuest(null);
    }

    public AdpPushClient registerAsGuest(String guid) {

        String getGuid = getGuestUserId();

        if ((guid != null && getGuid == null)
            || (guid != null && !guid.contentEquals(getGuid))) {
            getGuid = guid;
            setGuestUserId(getGuid);
        }

        if (getGuid == null) {
            getGuid = UUID.randomUUID().toString().replace("-", "");
            setGuestUserId(getGuid);
        }

        return _register(getGuid, new String[]{});
    }

    private AdpPushClient reRegister(String userId) {
        return reRegister(userId, new String[]{});
    }

    private AdpPushClient reRegister(String userId, final String[] topics) {

        getSharedPreferences().edit().putString("reregisteredFrom", encrypt(this.userId)).apply();
        unregister(true);
        _register(userId, topics);

        return this;
    }

    private AdpPushClient _register(String userId, final String[] topics) {

        if (userId == null
            || userId.trim().equals("")
            || userId.trim().equals("null")) {
            throw new IllegalArgumentException("Please provide a user ID to register with ADP server: " + userId);
        }

        if (!isValid(userId)) {
            throw new IllegalArgumentException("User ID is not valid: " + userId);
        }

        if (registering) {
            Log.w(TAG, "Already in registering...");
            return this;
        }

        if (hasNotificationChannel(getInstallationId())) {
            deleteNotificationChannel(getInstallationId());
        }

        String loadedUserId = getUserId();

        if(!userId.equalsIgnoreCase(loadedUserId)) {
            setRegisterTs(System.currentTimeMillis());
        }

        if(loadedUserId != null && !userId.equalsIgnoreCase(loadedUserId)) {
            return reRegister(userId, topics);
        }

        registeredOnce = false;
        this.userId = userId;

        getSharedPreferences().edit().putString("userId", encrypt(this.userId)).apply();

        //If topics is empty array, it will be skipped in loop
        Set<String> tmpChannels = new HashSet<>(Arrays.asList(channels));
        List<String> localTopics = new ArrayList<>();
        boolean hasNewTopic = false;
        for (String tc : topics) {
            String oldConventionTC = convertChannelName2OldConvention(tc);
            localTopics.add(oldConventionTC);
            if(!tmpChannels.contains(oldConventionTC)) {
                hasNewTopic = true;
            }
        }
        tmpChannels.addAll(localTopics);
        if(hasNewTopic) {
            makeSubsDirty();
        }
        getSharedPreferences().edit().putStringSet("topics", tmpChannels).apply();

        channels = tmpChannels.toArray(new String[tmpChannels.size()]);

        failed_tries = 0;
        if (!checkPlayServices()) {
            getSharedPreferences().edit().putBoolean("noGCM", true).apply();
            Log.w(TAG, "No valid Google Play Services found.");
        }//
        else {
            getSharedPreferences().edit().putBoolean("noGCM", false).apply();
        }

        getApplicationInstallReferrer();

        doRegister();

        return this;
    }

    private boolean isValid(String userId) {

        if (TextUtils.isEmpty(userId)) {
            return false;
        }

        if (userId.length() <= 0 || userId.length() > 64) {
            return false;
        }

        final String REGEX = ".*(\\s|#|\\+|/|\\*|\\\\).*";

        return !userId.matches(REGEX);
    }

    private void doRegister() {
        doRegister(false);
    }

    private void doRegister(final boolean restartService) {

        if (userId == null) {
            Log.e(TAG, "userId not initialized yet");
            return;
        }

        if (registering) {
            return;
        }

        registering = true;

        eventBus.post(AppState.REGISTERING);

        initializeAdapter();

        worker.schedule(new Runnable() {
            @Override
            public void run() {
                if(registeredOnce) {
                    //Its safe to unset this
                    registering = false;
                    return;
                }
                if(!foreground.isForeground()) {
                    registering = false;
                    return;
                }
                updateRegistration(restartService);
            }

        }, 250, TimeUnit.MILLISECONDS);

    }

    public boolean isConnected() {
        return !(adapter == null || !adapter.isConnected());
    }

    public void dismiss() {
        eventBus.unregister(this);
        getForegroundManager().removeListeners();
    }

    private void cleanData() {
        getSharedPreferences().edit().clear().apply();
    }

    void makeSubsDirty() {
        getSharedPreferences().edit().putBoolean("subscriptionDirty", true).apply();
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        int resultCode = apiAvailability.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS && resultCode != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            if (apiAvailability.isUserResolvableError(resultCode) && currentActivity != null) {
                try{
                    if (isEnabledAlertForNotSupportingGcm()) {
                        apiAvailability.getErrorDialog(currentActivity, resultCode, PushConstants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            Log.i(TAG, "This device is not supported.");
            return false;
        }
        return true;
    }

    private AdpPushClient updateRegistration(final boolean restartService) {

        final Installation installation = new Installation(getApplicationContext(), adapter);
        installation.setAppId(getAppId());
        installation.setAppVersion(SDK_VERSION);
        installation.setUserId(getUserId());
        installation.setSubscriptions(channels);

        this.restartServiceState = restartService;
        registerInBackground(installation);
        return this;
    }

    private void fetchAndSetAdId(Installation installation){
        if (isAdvertisingIdEnabled() && checkPlayServices()) {
            try {

                String adId = getPlayAdId(context);
                if(adId != null){
                    installation.setAdId(adId);
                }

                boolean isLETEnabled = isPlayTrackingEnabled(context);
                installation.setAdIdEnabled(isLETEnabled);
            }catch (Exception ex){

                Log.e(TAG, "Exception happen for get advertisingId doInBackground: -----> " , ex);
                ex.printStackTrace();
            }
        }
    }

    private void registerInBackground(final Installation installation) {

        if (!isGCMSupported()) {
            installation.setTokenStatus("NOT_SUPPORTED:GCM");
        }

        installation.setDeviceToken("---");

        // Fetch AdvertisingId
        fetchAndSetAdId(installation);

        getApplicationContext().startService(new Intent(getApplicationContext(), RegistrationIntentService.class));

    }

    public void onEvent(PushToken pushToken) {
        final Installation installation = getLocalInstallation();
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                if (pushToken == null || pushToken.getToken() == null) {
                    installation.setDeviceToken("---");
                    installation.setTokenStatus("ERR");
                    installation.setTokenError("Token is null for unknown reason.", 200);
                }//no push token..
                else {
                    installation.setDeviceToken(pushToken.getToken());
                    try {
                        if (pushToken.getTokenStatus() != null) {
                            installation.setTokenStatus(pushToken.getTokenStatus());
                        }
                        if (pushToken.getTokenErr() != null) {
                            installation.setTokenError(pushToken.getTokenErr(), pushToken.getTokenErrCode());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (aBoolean) {
                    saveInstallation(installation, restartServiceState);
                    restartServiceState = false;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    private void saveInstallation(final Installation installation, final boolean restartService) {

        HashMap<String, Object> properties = new HashMap<>();

        properties.put("launchCount", getAppLaunchCount());
        properties.put("launchTime", getAppLaunchTime());
        properties.put("realtime", !isDisabledRealtime());
        if(getLastAppLaunchTime() > 0 ) {
            properties.put("lastLaunchTime", getLastAppLaunchTime());
        }
        if(hasInstallReferrerData()) {
            String referrer = getInstallReferrer();
            if(referrer != null) {
                properties.put("referrer", referrer);
                properties.put("refClickTs", getInstallReferrerClickTs());
                properties.put("refBeginTs", getInstallReferrerInstallBeginTs());
            }
        }
        if(getRawInstallReferrer() != null) {
            properties.put("rawReferrer", getRawInstallReferrer());
            properties.put("rawRefClickTs", getRawInstallReferrerClickTs());
        }

        if (defaultTracker != null && !defaultTracker.trim().isEmpty()) {
            properties.put("defaultTracker", defaultTracker);
        }

        /**
         * publish fallback cache event data to server
         * */
        JSONArray eventDataArray;
        if ((eventDataArray = communicateFallbackMachine.getReadyToSendEventData()) != null) {
            properties.put("eventData", eventDataArray);
        }

        String deviceId = getDeviceId();
        properties.put("deviceId", deviceId);

        String clientInstalledUniqueId;
        if ((clientInstalledUniqueId = getUniqueID()) != null && !clientInstalledUniqueId.trim().isEmpty()) {
            properties.put("uniqueId", clientInstalledUniqueId);
        }

        if (!checkPlayServices()) {
            properties.put("gpsVersionFound", -1);
        } else {
            try {
                if (context != null && context.getPackageManager() != null) {
                    int versionFound = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
                    properties.put("gpsVersionFound", versionFound);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int gpsVersionRequired = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        properties.put("gpsVersionRequired", gpsVersionRequired);

        properties.put("connection", NetworkUtils.getNetworkClass(getApplicationContext()));
        properties.put("osVersion", Build.VERSION.RELEASE);
        properties.put("deviceManufacturer", Build.MANUFACTURER);
        properties.put("deviceModel", Build.MODEL);
        properties.put("osBuild", Build.ID);
        properties.put("locale", Locale.getDefault());
        properties.put("clientVersion", getClientVersion());

        /**
         * check is App is launched or reRegistered
         * */
        properties.put("launched", isLaunched);
        properties.put("newInstall", isNewInstall);

        if(userInfo != null && !userInfo.isEmpty()) {
            properties.put("userInfo", userInfo);
        }

        // Send notification settings
        HashMap<String, HashMap> notifSettings = getNotificationSettings();
        if(notifSettings != null) {
            properties.put("notificationSettings", notifSettings);
        }

        String installationSource = getInstallSource();
        properties.put("installSource", installationSource);

        properties.put("installDate", installDate);

        String screenResolution = getDeviceScreenResolution();
        if(screenResolution != null) {
            properties.put("screenResolution", screenResolution);
        }

        String reregisteredFrom = getReregisteredFrom();
        if(reregisteredFrom != null) { // Maybe null if Chabok is being registered for the first time or being replaced after unregisteration
            properties.put("reregisteredFrom", reregisteredFrom);
        }

        if (context != null && context.getPackageName() != null) {
            properties.put("appBundleId", context.getPackageName());
        }

        if (installation.getTokenStatus() == null) {
            try {
                if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                    installation.setTokenStatus("ALLOWED");
                } else {
                    installation.setTokenStatus("DENIED");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        properties.put("isProduction", true);

        new SaveInstallationTask(AdpPushClient.this, installation, properties, restartService)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);

    }

    final RequestInterceptor beforeSend () {
        return new RequestInterceptor() {
            @Override
            public Map<String, ?> beforeSendingRequest(Map<String, Object> map) {
                try {
                    /**
                     * check if user is Registered with UserId or we register it with GUID(GUEST_TAG)
                     * */
                    if (isGuestUser()) {
                        ArrayList<String> tags = new ArrayList<>();
                        tags.add(GUEST_TAG);
                        map.put("tags", tags);
                    }
                    map.put("isGuest", isGuestUser());
                    map.put("registerTs", getRegisterTs());

                    //Patch manufacturerId
                    long launchTime = getAppLaunchTime();
                    Integer payloadSize = String.valueOf(JsonUtils.toJson(map)).replaceAll("(\\\\.)","/").length();
                    String deviceType = map.get("deviceType").toString();
                    String deviceId = getUniqueID();
                    if (deviceId == null) {
                        deviceId = "";
                    }
                    String manufacturerId = getManufacturerId(getUserId(), deviceId, deviceType, launchTime, payloadSize);
                    if(manufacturerId != null) {
                        map.put("manufacturerId", manufacturerId);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return map;
            }
        };
    }

    private String getPlayAdId(Context ctx){
        String adId = null;
        for(int i = 0; i < 3; i ++){
            //Try GMS
            try {
                adId = GooglePlayInfoProvider.getGooglePlayServicesInfo(ctx).getGpsAdid();
                if(adId != null){
                    return adId;
                }
            } catch (Exception e) {
            }

            adId = ReflectionHelper.getAdvertisingId(ctx);
            if(adId != null){
                return adId;
            }
        }

        return adId;
    }

    private boolean isPlayTrackingEnabled(Context ctx){
        Boolean isLetEnabled = null;
        for(int i = 0; i < 3; i ++){
            //Try GMS
            try {
                isLetEnabled = GooglePlayInfoProvider.getGooglePlayServicesInfo(ctx).isTrackingEnabled();
                if(isLetEnabled != null){
                    break;
                }
            } catch (Exception e) {
            }

            isLetEnabled = ReflectionHelper.isAdTrackingEnabled(ctx);
            if(isLetEnabled != null){
                break;
            }
        }

        if(isLetEnabled == null){
            return false;
        }

        return isLetEnabled;
    }

    private String getInstallSource() {
        try {
            if ((context != null) && (context.getPackageManager() != null)) {
                PackageManager packageManager = context.getPackageManager();
                String packageInstaller = null;
                if (context.getPackageName() != null) {
                    packageInstaller = packageManager.getInstallerPackageName(context.getPackageName());
                    if (packageInstaller != null) {
                        return packageInstaller;
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return "notSet";
    }

    @Nullable
    private String getDeviceScreenResolution() {
        String screenResolution = null;

        if(currentActivity == null) {
            return screenResolution;
        }

        Display display = currentActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int width  = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                width  = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                height = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                width  = realSize.x;
                height = realSize.y;
            } catch (Exception ignored) {
            }
        }

        screenResolution = width + "x" + height;

        return screenResolution;
    }

    HashMap<String, HashMap>getNotificationSettings() {
        if(notificationSettings != null) {
            HashMap<String, HashMap> settingsMap = new HashMap<>();
            Iterator<String> channels = notificationSettings.keys();
            while (channels.hasNext()) {
                String channelName = channels.next();
                JSONObject channelSetting = notificationSettings.optJSONObject(channelName);
                HashMap<String, String> setting = new HashMap<>();
                setting.put("alert", channelSetting.optString("alert", null));
                setting.put("sound", channelSetting.optString("sound", null));
                settingsMap.put(channelName, setting);
            }
            return settingsMap;
        }
        return null;
    }

    final void retryRegistrationBackoff() {

        failed_tries++;

        if (failed_tries <= TOTAL_RETRIES) {

            Runnable task = new Runnable() {
                public void run() {
                    doRegister(false);
                }
            };

            long delay = (long) Math.max(Math.pow(2, failed_tries), 32);

            worker.schedule(task, delay, TimeUnit.SECONDS);

        }
    }

    @Deprecated
    private String getDeviceId() {
        return Build.SERIAL;
    }

    private String getUniqueID() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getClientVersion() {
        String clientVersion = decrypt(getSharedPreferences().getString("clientVersion", null));

        if (clientVersion == null) {
            try {
                clientVersion = getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        getSharedPreferences().edit().putString("clientVersion", encrypt(clientVersion)).apply();
    }

    public void incBadge() {
        if (get().isForeground()) return;

        int count = getSharedPreferences().getInt("androidBadge", 0);
        count++;
        setBadge(count);
    }

    boolean isBadgeEnabled() {
        try {
            if (context == null) {
                return true;
            }
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (bundle != null) {
                String badge = bundle.getString(USE_BADGE_COUNT);
                if (badge != null) {
                    if (badge.toLowerCase().equals("disable")) return false;
                }
            }
            if (ShortcutBadger.isBadgeCounterSupported(context)) {
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isBadgeEnabled: NameNotFoundException -->", e);
            return true;
        } catch (NullPointerException npe) {
            Log.e(TAG, "isBadgeEnabled: NullPointerException -->", npe);
            return true;
        }
    }

    boolean isDisabledRealtime() {
        try {
            if (context == null) {
                return false;
            }
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (bundle != null) {
                return bundle.getBoolean(DISABLE_REALTIME);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isDisabledRealtime: NameNotFoundException -->", e);
            return false;
        } catch (NullPointerException npe) {
            Log.e(TAG, "isDisabledRealtime: NullPointerException -->", npe);
            return false;
        }
        return false;
    }

    public boolean isChabokPushNotification(Bundle data) {
        if (data.containsKey("deviceId") && data.containsKey("fromChabok"))
            return true;
        return false;
    }

    public boolean isChabokPushNotification(Map<String, String> data) {
        return data.containsKey("deviceId");
    }

    boolean preventShowNonChabokNotifications() {
        try {
            if (context == null) {
                return false;
            }
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (bundle != null) {
                String isEnable = bundle.getString(SHOW_ONLY_CHABOK_NOTIFICATIONS);
                if (isEnable != null) {
                    if (isEnable.toLowerCase().equals("enable")) return true;
                } else {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isBadgeEnabled: NameNotFoundException -->", e);
            return false;
        } catch (NullPointerException npe) {
            Log.e(TAG, "isBadgeEnabled: NullPointerException -->", npe);
            return false;
        }
        return false;
    }

    boolean isAdvertisingIdEnabled() {
        try {
            if (context == null) {
                return true;
            }
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (bundle != null) {
                String isEnable = bundle.getString(ADVERTISING_ID_ENABLED);
                if (isEnable != null) {
                    if (isEnable.toLowerCase().equals("disable")) return false;
                } else {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isAdvertisingIdEnabled: NameNotFoundException -->", e);
            return true;
        } catch (NullPointerException npe) {
            Log.e(TAG, "isAdvertisingIdEnabled: NullPointerException -->", npe);
            return true;
        }
        return true;
    }

    private void updateLaunchStats() {
        lastLaunchTime = getSharedPreferences().getLong(APPLICATION_LAUNCH_TS, -1);

        int launchCount = getSharedPreferences().getInt(APPLICATION_LAUNCH, 0);
        getSharedPreferences().edit().putInt(APPLICATION_LAUNCH, ++launchCount).apply();
        getSharedPreferences().edit().putLong(APPLICATION_LAUNCH_TS, System.currentTimeMillis()).apply();

        isLaunched = true;
    }


    public int getAppLaunchCount() {
        return getSharedPreferences().getInt(APPLICATION_LAUNCH, 0);
    }

    public long getAppLaunchTime() {
        return getSharedPreferences().getLong(APPLICATION_LAUNCH_TS, System.currentTimeMillis());
    }

    public long getLastAppLaunchTime() {
        return lastLaunchTime;
    }

    public String getReregisteredFrom() {
        String reregisteredFrom = decrypt(getSharedPreferences().getString("reregisteredFrom", null));
        getSharedPreferences().edit().remove("reregisteredFrom").apply();
        return reregisteredFrom;
    }

    public int getBadge() {
        return getSharedPreferences().getInt("androidBadge", 0);
    }

    AdpPushClient setBadge(int count) {
        getSharedPreferences().edit().putInt("androidBadge", count).apply();

        eventBus.post(new BadgeUpdate(count));

        if (isBadgeEnabled()) {
            ShortcutBadger.applyCount(getApplicationContext(), count);
        }
        return this;
    }

    public AdpPushClient resetBadge() {
        //Cancel all showing notification.
        ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putInt("androidUnseenBadge", 0);
        editor.apply();

        return setBadge(0);
    }

    public void unregister() {
        unregister(false);
    }

    private void unregister(boolean restore) {

        PushService.performAction(getApplicationContext(), "DISCONNECT");

        // delete the old installation on the server
        if (!restore) {
            deleteInstallation(new Callback<Installation>() {
                @Override
                public void onSuccess(Installation installation) {
                    Log.w(TAG, "Deleted " + installation.getId() + ": " + installation);
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e(TAG, "Delete Error " + t);
                }
            });
        }

        getSharedPreferences().edit().remove("userId").apply();
        if (!restore) {
            getSharedPreferences().edit().remove("CHK_GUI").apply();
        }
        getSharedPreferences().edit().remove("installationId").apply();
        getSharedPreferences().edit().remove("topics").apply();
        getSharedPreferences().edit().remove("subscriptionDirty").apply();
        getSharedPreferences().edit().remove("offlineCache").apply();
        getSharedPreferences().edit().remove("pendingInAppMsgs").apply();
        getSharedPreferences().edit().remove("dataCache").apply();

        channels = new String[]{"default"};
    }

    public String getInstallationId() {

        String installations;
        if ((installations = decrypt(getSharedPreferences().getString("installationId", null))) != null) {
            try {
                return (String) new JSONArray(installations).get(0);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void deleteInstallation(final Callback clbk) {
        Repository<PushModel> repository = adapter.createRepository("installation");
        final Installation installation = new Installation(getApplicationContext(), adapter);
        PushModel pushModel = repository.createModel(PropertyHelper.getProperties(installation, false, false));
        pushModel.putAll(installation.getRequireParams());
        if (pushModel.getId() == null) {
            return;
        }
        pushModel.destroy(new PushModel.SaveListener() {
            @Override
            public void onSuccess() {
                clbk.onSuccess(installation);
            }

            @Override
            public void onError(Throwable t) {
                clbk.onFailure(t);
            }
        });
    }

    private void updateInstallation(Map<String, Object> props) {
        updateInstallation(props, new Callback<Installation>() {
            @Override
            public void onSuccess(Installation installation) {

            }

            @Override
            public void onFailure(Throwable e) {

            }
        });
    }

    private void updateInstallation(Map<String, Object> props, Callback<Installation> clbk) {
        eventBus.post(EventStatus.UpdatingInstallation);

        final Installation localInstallation = getLocalInstallation();
        props.put("launched", isLaunched);
        props.put("newInstall", isNewInstall);
        props.put("launchTime", getAppLaunchTime());
        props.put("realtime", !isDisabledRealtime());
        if(getLastAppLaunchTime() > 0 ) {
            props.put("lastLaunchTime", getLastAppLaunchTime());
        }

        String uniqueId = getUniqueID();
        if (uniqueId != null && !uniqueId.isEmpty()) {
            props.put("uniqueId", this.getUniqueID());
        }

        JSONArray eventDataArray = communicateFallbackMachine.getReadyToSendEventData();
        if (eventDataArray != null) {
            props.put("eventData", eventDataArray);
        }

        if(userInfo != null && !userInfo.isEmpty()) {
            props.put("userInfo", userInfo);
        }

        updateInstallation(localInstallation, props, clbk);
    }

    private Installation getLocalInstallation() {
        final Installation installation = new Installation(getApplicationContext(), adapter);
        installation.setAppId(getAppId());
        installation.setAppVersion(SDK_VERSION);
        installation.setUserId(getUserId());
        installation.setSubscriptions(channels);
        return installation;
    }

    private void updateInstallation(Installation installation, Map<String, ?> params, Callback<Installation> callback) {
        Repository<PushModel> repository = adapter.createRepository("installation");
        PushModel pushModel = repository.createModel(PropertyHelper.getProperties(installation, false, false));
        pushModel.putAll(installation.getRequireParams());
        pushModel.putAll(params);

        new UpdateInstallationTask(AdpPushClient.this, pushModel, callback, installation)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);

    }

    public void requestVerificationCode(final String userId, final String via, final Callback clbk) {
        Repository<PushModel> repository = adapter.createRepository("verification");
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("userId", userId);
        requestParams.put("appId", this.appId);
        requestParams.put("media", via);

        repository.invokeStaticMethod("requestCode", requestParams, new ResponseCallbacks.StringCallback() {
            @Override
            public void onSuccess(String result) {
                clbk.onSuccess(result);
            }

            @Override
            public void onError(Throwable t) {
               clbk.onFailure(t);
            }
        });
    }

    private void requestCode(String phone, final Callback clbk){
        adapter.createRepository("verification")
            .requestCode(phone, new ModelCallback<PushModel>() {
                @Override
                public void onSuccess(PushModel object) {
                    clbk.onSuccess(object);
                }

                @Override
                public void onError(Throwable t) {
                    clbk.onFailure(t);
                }
            });
    }

    public void requestVerificationCode(final String userId, final Callback clbk) {
        requestCode(userId, clbk);

    }

    public void verifyUserCode(final String userId, final String code, final Callback clbk) {
        Repository<PushModel> repository = adapter.createRepository("verification");
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("userId", userId);
        requestParams.put("code", code);


        repository.invokeStaticMethod("verifyCode", requestParams, new ResponseCallbacks.StringCallback() {
            @Override
            public void onSuccess(String result) {
                clbk.onSuccess(result);
            }

            @Override
            public void onError(Throwable t) {
                clbk.onFailure(t);
            }
        });
    }

    boolean isFreshStart() {
        return isFreshStart;
    }

    public boolean isForeground() {
        return getForegroundManager().isForeground();
    }

    public boolean isFocused() {
        return isForeground() && (getActivityClass().getName().equals(getForegroundManager().getActiveActivityClassName()));
    }

    public boolean isBackground() {
        return getForegroundManager().isBackground();
    }

    public AdpPushClient addAppListener(AppListener appListener) {
        getForegroundManager().addListener(appListener);
        return this;
    }

    private ForegroundManager getForegroundManager() {
        return foreground;
    }

    public Class getActivityClass() {
        return activityClass;
    }

    final Context getApplicationContext() {
        return context;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getUserId() {
        return decrypt(getSharedPreferences().getString("userId", null));
    }

    public void setAutoResetBadge(boolean status) {
        getSharedPreferences().edit().putBoolean("CHK_AUTO_RESET_BADGE", status).apply();
    }

    public boolean isAutoResetBadge() {
        return getSharedPreferences().getBoolean("CHK_AUTO_RESET_BADGE", true);
    }

    public boolean isRegistered() {
        //We check here if installationId is exists or not.
        String installationID = getSharedPreferences().getString("installationId", null);
        if (installationID != null) {
            return true;
        } else {
            return false;
        }
    }

    public String getAppId() {
        return appId;
    }

    public int getNotificationIcon() {
        if (notificationIcon == -1) {
            try {
                PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                return getApplicationContext().getPackageManager().getApplicationInfo(info.packageName, 0).icon;
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }
        } else {
            return notificationIcon;
        }
    }

    public void setNotificationIcon(int notificationIcon) {
        this.notificationIcon = notificationIcon;
    }

    public int getNotificationIconSilhouette() {
        if (notificationIconSilhouette == -1) {
            return getNotificationIcon();
        } else {
            return notificationIconSilhouette;
        }
    }

    public void setNotificationIconSilhouette(int notificationIconSilhouette) {
        this.notificationIconSilhouette = notificationIconSilhouette;
    }

    private long getRegisterTs () {
        return getSharedPreferences().getLong("CHK_REGISTER_TS", 0);
    }

    private void setRegisterTs(long registerTs) {
        getSharedPreferences().edit().putLong("CHK_REGISTER_TS", registerTs).apply();
    }

    private boolean isGuestUser () {
        return getGuestUserId() != null;
    }

    private void setGuestUserId (String guestId) {

        if (guestId == null) {
            getSharedPreferences().edit().remove("CHK_GUI").apply();
            return;
        }

        getSharedPreferences().edit().putString("CHK_GUI", encrypt(guestId)).apply();
    }

    private String getGuestUserId () {
        String guestTmp = getSharedPreferences().getString("CHK_GUI", null);
        return guestTmp != null? decrypt(guestTmp) : null;
    }

    @Deprecated
    public HashMap<String, Object> getUserInfo() {
        return getUserAttributes();
    }

    /**
     * Get user Info
     *
     * @return UserInfo
     */
    public HashMap<String, Object> getUserAttributes() {
        try {
            return loadMap("CHK_USER_INFO");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Deprecated
    public void setUserInfo(HashMap<String, Object> userInfo){
        setUserAttributes(userInfo);
    }

    /**
     * Set user Info
     *
     * @param userInfo UserInfo
     */
    public void setUserAttributes(HashMap<String, Object> userInfo) {
        if (userInfo == null) {
            throw new IllegalArgumentException("attribute parameter should has a value. To removing attribute data, provide an empty HashMap");
        }

        this.userInfo = userInfo;

        try {
            JSONObject json = new JSONObject(userInfo);
            getSharedPreferences().edit().putString("CHK_USER_INFO", encrypt(json.toString())).apply();
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!isRegistered()) {
           return;
        }

        final Installation localInstallation = getLocalInstallation();

        localInstallation.userInfo(getInstallationId(), userInfo, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });

    }

    /**
     * Increments the value of attributeName by one.
     *
     * @param attributeName attribute name
     *
     */
    public void incrementUserAttribute(String attributeName) {
        incrementUserAttribute(attributeName, 1.0);
    }

    /**
     * Increments the value of attribute by count.
     * If the device is not registered yet, the increment is sent after the installation is sent.
     *
     * @param attribute attribute name
     * @param count number that should be added on server
     */
    public void incrementUserAttribute(String attribute, final double count) {

        if (attribute == null) {
            throw new IllegalArgumentException("attributeName is null. Please provide an attributeName");
        }

        HashMap<String, Double> attrs = new HashMap<>();
        attrs.put(attribute, count);

        incrementUserAttribute(attrs);
    }

    public void incrementUserAttribute(ArrayList<String> attributes) {
        if (attributes == null) {
            throw new IllegalArgumentException("attributes is null. Please provide an attribute");
        }

        HashMap<String, Double> attrs = new HashMap<>();
        for (String attr : attributes) {
            attrs.put(attr, 1d);
        }

        incrementUserAttribute(attrs);
    }

    public void incrementUserAttribute(final HashMap<String, Double> attributes) {
        if (attributes == null) {
            throw new IllegalArgumentException("attributes parameter is null. please, provide an attribute");
        }

        JSONArray fields = new JSONArray();
        for (Map.Entry<String, Double> me : attributes.entrySet()) {
            final JSONObject field = new JSONObject();
            try {
                field.put("attribute", me.getKey());
                field.put("value", me.getValue());

                fields.put(field);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (isRegistered()) {

            final Installation localInstallation = getLocalInstallation();

            localInstallation.incrementAttribute(getInstallationId(), fields, new Callback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                }

                @Override
                public void onFailure(Throwable t) {
                }
            });
        } else {
            eventBus.register(new Object() {
                @SuppressWarnings("unused")
                public void onEvent(EventStatus status) {
                    if (status == EventStatus.InstallationSuccessfullySent) {
                        incrementUserAttribute(attributes);
                        eventBus.unregister(this);
                    }

                }
            });
        }

    }

    private HashMap<String, Object> loadMap(String prefName) {
        HashMap<String, Object> outputMap = new HashMap<>();
        try {
            String jsonString;
            if ((jsonString = getSharedPreferences().getString(prefName, null)) != null) {
                jsonString = decrypt(jsonString);
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    Object value = jsonObject.get(key);
                    outputMap.put(key, value);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return outputMap;
    }

    public void setDefaultTracker(String defaultTracker) {
        this.defaultTracker = defaultTracker;
    }

    public AdpPushClient setDevelopment(boolean status) {
        this.useDev = status;
        getSharedPreferences().edit().putBoolean("useDev", useDev).apply();
        initializeAdapter();
        return this;
    }

    public void setDefaultNotificationChannel(String channelName) {
        String channelId = "default";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        }
    }

    void createNotificationChannel(String channelId, String channelName, int importanceLevel) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName.substring(0, 1).toUpperCase() + channelName.substring(1), importanceLevel);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    void deleteNotificationChannel(String channelId) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            notificationManager.deleteNotificationChannel(channelId);
        }
    }

    boolean hasNotificationChannel(String channelId) {
        if (channelId == null) return false;
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            return notificationManager.getNotificationChannel(channelId) != null;
        }
        return false;
    }

    public AdpPushClient setSticky(boolean sticky) {
        FORCE_STICKY = sticky;
        return this;
    }

    public void subscribeEvent(String eventName, Callback callback) {
        subscribeEvent(eventName, "+", false, callback);
    }

    public void subscribeEvent(String eventName, boolean qos1, Callback callback) {
        subscribeEvent(eventName, "+", qos1, callback);
    }

    public void subscribeEvent(String eventName, String installationId, Callback callback) {
        subscribeEvent(eventName, installationId, false, callback);
    }

    public void subscribeEvent(String eventName, String installationId, boolean qos1, Callback callback) {
        if (isDisabledRealtime()) {
            return;
        }
        PushServiceManager.getInstance(getApplicationContext()).subscribeEvent(eventName, installationId, qos1, callback);
    }


    public void unsubscribeEvent(String eventName, Callback callback) {
        unsubscribeEvent(eventName, "+", callback);
    }

    public void unsubscribeEvent(String eventName, String installationId, Callback callback) {
        if (isDisabledRealtime()) {
            return;
        }
        PushServiceManager serviceManager = PushServiceManager.getInstance(getApplicationContext());
        synchronized (PushServiceManager.class) {
            if (!serviceManager.isConnected()) {
                callback.onFailure(new Exception("Not Connected"));
                return;
            }
            String topic = serviceManager.buildEventTopic(eventName, installationId);
            new UnsubscribeEventTask(serviceManager, topic, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
        }
    }

    /**
     * @param eventName - Event Name
     * @param data      - Event data
     */
    public void track(String eventName, JSONObject data) {
        if (eventName == null) {
            throw new IllegalArgumentException("eventName is null, please provide an eventName.");
        }

        if (eventName.contentEquals("")) {
            throw new IllegalArgumentException("eventName is empty, please provide an eventName.");
        }

        JSONObject ingredient = new JSONObject();

        try {
            ingredient.put("id", UUID.randomUUID().toString());
            ingredient.put("createdAt", System.currentTimeMillis());
            if (data != null) {
                ingredient.put("data", data);
            }
            JSONObject influence = EventStorage.loadInfluence();
            if (influence != null) {
                if (EventStorage.isStopped()) {
                    influence.put("direct", EventStorage.isStopped());
                }
                ingredient.put("influence", influence);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(getInstallationId() == null){
            final JSONObject finalInfo = ingredient;
            eventBus.register(new Object() {
                public void onEvent(ConnectionStatus event) {
                    if (event == ConnectionStatus.CONNECTED) {
                        emit(EventType.track, eventName, getInstallationId(), finalInfo, true, false);
                        eventBus.unregister(this);
                    }
                }
            });
        }else {
            emit(EventType.track, eventName, getInstallationId(), ingredient, true, false);
        }
    }

    /**
     * Just to send purchase event
     *
     * @param eventName name of the tracked event
     */
    public void trackPurchase(String eventName, ChabokEvent chabokEvent) {
        if (eventName == null) {
            throw new IllegalArgumentException("eventName is null, please provide an eventName.");
        }

        if (eventName.contentEquals("")) {
            throw new IllegalArgumentException("eventName is empty, please provide an eventName.");
        }

        if (chabokEvent == null) {
            return;
        }

        if (chabokEvent.revenue == null || !(chabokEvent.revenue >= 0)) {
            return;
        }

        JSONObject ingredient = new JSONObject();

        try {
            ingredient.put("id", UUID.randomUUID().toString());
            ingredient.put("createdAt", System.currentTimeMillis());
            JSONObject influence = EventStorage.loadInfluence();
            if (influence != null) {
                if (EventStorage.isStopped()) {
                    influence.put("direct", EventStorage.isStopped());
                }
                ingredient.put("influence", influence);
            }

            JSONObject jData = new JSONObject();
            if (chabokEvent.data != null) {
                jData = chabokEvent.data;
            }
            jData.put("isRevenue", true);
            jData.put("value", chabokEvent.revenue);
            if (chabokEvent.currency != null) {
                jData.put("currency", chabokEvent.currency);
            }
            ingredient.put("data", jData);

            if(getInstallationId() == null){
                final JSONObject finalInfo = ingredient;
                eventBus.register(new Object() {
                    public void onEvent(ConnectionStatus event) {
                        if (event == ConnectionStatus.CONNECTED) {
                            emit(EventType.track, eventName, getInstallationId(), finalInfo, true, false);
                            eventBus.unregister(this);
                        }
                    }
                });
            }else {
                emit(EventType.track, eventName, getInstallationId(), ingredient, true, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    void publishClientEvents(String id, JSONArray eventData) {
        JSONObject info = new JSONObject();
        try {
            info.put("id", id);
            info.put("createdAt", System.currentTimeMillis());
            if (eventData != null) {
                info.put("eventData", eventData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(getInstallationId() == null) {
            final JSONObject finalEventData = info;
            eventBus.register(new Object() {
                public void onEvent(ConnectionStatus event) {
                    if (event == ConnectionStatus.CONNECTED) {
                        emit(EventType.event, "clientEvent", getInstallationId(), finalEventData, true, false);
                        eventBus.unregister(this);
                    }
                }
            });
        }else {
            emit(EventType.event, "clientEvent", getInstallationId(), info, true, false);
        }
    }

    public AdpPushClient enableDeliveryTopic() {
        getSharedPreferences()
            .edit()
            .putBoolean("deliveryTopicEnabled", true)
            .apply();
        return this;
    }

    public AdpPushClient disableDeliveryTopic() {
        getSharedPreferences()
            .edit()
            .putBoolean("deliveryTopicEnabled", false)
            .apply();
        return this;
    }

    public boolean deliveryTopicEnabled() {
        return getSharedPreferences().getBoolean(
            "deliveryTopicEnabled",
            false
        );
    }

    private AdpPushClient setSecure(boolean secure) {
        this.useSecure = secure;
        initializeAdapter();
        return this;
    }

    public String[] getSubscriptions() {
        List<String> newConventionArray = new ArrayList<>();
        for (String tc : channels) {
            String newName = convertChannelName2newConvention(tc);
            newConventionArray.add(newName);
        }
        return newConventionArray.toArray(new String[newConventionArray.size()]);
    }

    private String convertChannelName2newConvention(String channel) {
        String result;
        if (channel.startsWith("private/")) {
            result = channel;
        }else if(channel.startsWith("public/")) {
            result = channel.substring(channel.indexOf("/")+1);
        }else {
            result = "private/" + channel;
        }
        return result;
    }

    SharedPreferences getSharedPreferences() {
        return getApplicationContext().getSharedPreferences(config.AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public AdpPushClient setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
        return this;
    }

    void notifyNewMessage(final PushMessage pushMessage) {
        Class activityClass = this.activityClass;

        if (hasNotified(pushMessage.getId())) {
            return;
        }

        for(NotificationHandler h : handlers) {
            ChabokNotification notif = new ChabokNotification(pushMessage, 0);
            Class theirs = h.getActivityClass(notif);
            if(theirs != null) {
                activityClass = theirs;
            }
        }

        final Class finalClazz = activityClass;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                GcmMessageHandler.sendNotification(getApplicationContext(), finalClazz, new ChabokNotification(pushMessage, 0));
                return true;
            }
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    boolean addNotifiedMessage(String msgId) {
        boolean val = notifs.add(msgId);
        getSharedPreferences().edit().putStringSet("notifs", new HashSet<>(Arrays.asList(notifs.toArray(new String[notifs.size()])))).apply();
        return val;
    }

    Class getNotifActivityClass(Bundle extras) throws ClassNotFoundException {
        Class activityClass = this.activityClass;

        String msgTitle;
        //Fall back to messageFrom when there is no title
        if((msgTitle = extras.getString("title")) == null) {
            msgTitle = extras.getString("messageFrom");
        }

        for(NotificationHandler h : handlers) {
            ChabokNotification gcmNotif = new ChabokNotification(
                extras.getString("messageId"),
                msgTitle,
                extras.getString("message"),
                Integer.valueOf(extras.getString("androidBadge", "0")),
                extras
            );
            Class theirs = h.getActivityClass(gcmNotif);
            if(theirs != null) {
                activityClass = theirs;
            }
        }

        return activityClass;

    }

    boolean notificationOpened(Bundle extras, ChabokNotificationAction chabokNotificationAction) {
        boolean shouldOpen = true;
        lastNotificationAction = chabokNotificationAction;
        String msgTitle;

        if((msgTitle = extras.getString("title")) == null) {
            msgTitle = extras.getString("messageFrom");
        }

        for(NotificationHandler h : handlers) {
            ChabokNotification gcmNotif = new ChabokNotification(
                extras.getString("messageId"),
                msgTitle,
                extras.getString("message"),
                Integer.valueOf(extras.getString("androidBadge", "0")),
                extras
            );

            shouldOpen = h.notificationOpened(gcmNotif, chabokNotificationAction);
        }

        return shouldOpen;
    }

    public ChabokNotificationAction getLastNotificationAction() {
        return  lastNotificationAction;
    }

    public boolean prepareNotification(ChabokNotification gcmNotification, NotificationCompat.Builder builder) {
        boolean shouldShow = true;
        for(NotificationHandler h : handlers) {
            shouldShow &= h.buildNotification(gcmNotification, builder);
        }
        return  shouldShow;
    }

    public void addNotificationHandler(NotificationHandler handler) {
        this.handlers.add(handler);
    }

    void launchSingleTaskUri(String url, String description) {
        try {

            if(!url.contains("://")) {
                url = "http://"+url;
            }

            Intent intent = new Intent("android.intent.action.VIEW");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setData(Uri.parse(url));

            getApplicationContext().startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
        this.onDeeplinkResponseListener = listener;
    }

    final void getDeferredDeepLink() {

        final Installation localInstallation = getLocalInstallation();

        localInstallation.deferredDeepLink(getInstallationId(), new Callback<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                try {
                    if (uri != null && onDeeplinkResponseListener != null) {
                        if (onDeeplinkResponseListener.launchReceivedDeeplink(uri)) {
                            launchSingleTaskUri(uri.toString(), "Open deferred deep link");
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    public void appWillOpenUrl(Uri uri) {
        if(uri == null || uri.toString().trim().isEmpty()) {
            return;
        }

        final long timeStamp = System.currentTimeMillis();
        JSONObject communicate = new JSONObject();
        try {
            communicate.put("type", 0);
            communicate.put("deepLinkClickTs", timeStamp);
            communicate.put("deepLinkUrl", uri.toString());

            CommunicateEvent communicateEvent = new CommunicateEvent(communicate, EventStatus.GotDeepLink);
            eventBus.post(communicateEvent);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasProtectedAppSupport () {
        String brand = getDeviceManufacturer().toLowerCase();
        if (TextUtils.isEmpty(brand)) return false;

        if (brand.contains("huawei") || brand.contains("xiaomi"))
            return true;

        return false;
    }

    private String getDeviceManufacturer() {
        String deviceMan = android.os.Build.MANUFACTURER;
        Log.d("deviceMan", deviceMan);
        return deviceMan;
    }

    public void showProtectedAppSettings(Activity ctx, String app_name, String title, String msg) {
        title = title != null && !title.isEmpty()
            ? title
            : "\u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u0645\u062d\u0627\u0641\u0638\u062a \u0634\u062f\u0647";

        msg = msg != null && !msg.isEmpty()
            ? msg
            : String.format("\u0628\u0631\u0646\u0627\u0645\u0647 %s \u0628\u0631\u0627\u06cc \u06a9\u0627\u0631\u06a9\u0631\u062f \u062f\u0631\u0633\u062a \u0645\u06cc\u200c\u0628\u0627\u06cc\u0633\u062a \u062f\u0631 \u0644\u06cc\u0633\u062a \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u0645\u062d\u0627\u0641\u0638\u062a \u0634\u062f\u0647 \u0641\u0639\u0627\u0644 \u0634\u0648\u062f.%n", app_name);

        showGuide(ctx, title, msg);

    }

    private void showGuide(final Activity ctx, String title, String msg) {
        Context appCtx = getApplicationContext();

        String PROTECTED_APPS_PREF = "ProtectedApps";
        final SharedPreferences settings = ctx.getSharedPreferences(PROTECTED_APPS_PREF, Context.MODE_PRIVATE);
        if (!settings.getBoolean("skipProtectedAppsMessage", false)) {

            final SharedPreferences.Editor editor = settings.edit();
            Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");

            if (isCallable(intent) == false) {
                editor.putBoolean("skipProtectedAppsMessage", true);
                editor.apply();
            } else {

                CheckBox dontShowAgain = new CheckBox(appCtx);
                dontShowAgain.setTextColor(Color.BLACK);
                dontShowAgain.setText("     \u062f\u06cc\u06af\u0631 \u0627\u06cc\u0646 \u067e\u06cc\u0627\u0645 \u0631\u0627 \u0646\u0634\u0627\u0646 \u0646\u062f\u0647");
                dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        editor.putBoolean("skipProtectedAppsMessage", isChecked);
                        editor.apply();
                    }
                });

                new AlertDialog.Builder(ctx)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(title)
                    .setMessage(msg)
                    .setView(dontShowAgain)
                    .setPositiveButton("\u0628\u0631\u0648 \u0628\u0647 \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u0645\u062d\u0627\u0641\u0638\u062a \u0634\u062f\u0647", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            huaweiProtectedApps();

                        }
                    })
                    .setNegativeButton("\u0644\u063a\u0648", null)
                    .show();
            }
        }
    }

    private boolean isCallable(Intent intent) {
        Context appCtx = getApplicationContext();
        List<ResolveInfo> list = appCtx.getPackageManager().queryIntentActivities(intent,
            PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private void huaweiProtectedApps() {
        try {
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd += " --user " + getUserSerial();
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    private String getUserSerial() {
        Context ctx = getApplicationContext();

        Object userManager = ctx.getSystemService(Context.USER_SERVICE);
        if (null == userManager) return "";

        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", new Class<?>[0]);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }
        return "";
    }

   public String encrypt(String value) {
        String encryptedStorage = "NO_PWD";
        try {
            byte[] EMPTY = new byte[0];
            byte[] input = value != null ? value.getBytes("UTF-8") : EMPTY;
            String pwd = "<ENCRYPTION_PASSWORD>";
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = factory.generateSecret(new PBEKeySpec(pwd.toCharArray()));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");

            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            pbeCipher.init(Cipher.ENCRYPT_MODE, key,
                new PBEParameterSpec(id.getBytes("UTF-8"), 20));
            encryptedStorage = new String(Base64.encode(
                pbeCipher.doFinal(input), Base64.NO_WRAP), "UTF-8");
        } catch (Exception e) {
            return value;
        }
        return encryptedStorage;
    }

   public String decrypt(String value) {
        if (value == null) {
            return value;
        }
        String decryptedStorage = "NO_PWD";
        try {
            byte[] EMPTY = new byte[0];
            byte[] b64Input = value != null ? Base64.decode(value, Base64.DEFAULT)
                  : EMPTY;
            String pwd = "<ENCRYPTION_PASSWORD>";

            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = factory.generateSecret(new PBEKeySpec(pwd.toCharArray()));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            pbeCipher.init(Cipher.DECRYPT_MODE, key,
                new PBEParameterSpec(id.getBytes("UTF-8"), 20));
            decryptedStorage = new String(pbeCipher.doFinal(b64Input), "UTF-8");
        } catch (Exception e) {
            return value;
        }

       return decryptedStorage;
    }

    boolean shouldBeSticky() {
        if (FORCE_STICKY) return true;
        if (!isGCMSupported()) return true;
        return false;
    }

    public boolean isGCMSupported() {
        return !getSharedPreferences().getBoolean("noGCM", false);
    }

    public void addTag(String tagName, Callback callback){
        if (userId == null) {
            String msg = "userId not initialized yet";
            Log.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }
        if (TextUtils.isEmpty(tagName)) {
            String msg = "addTag: tag is empty";
            Log.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }

        String[] tags = new String[] {tagName};
        this.addTag(tags, callback);
    }

    public void addTag(String[] tagsName, Callback callback){
        if (userId == null) {
            String msg = "userId not initialized yet";
            Log.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }
        for (String tn : tagsName) {
            if (TextUtils.isEmpty(tn)) {
                String msg = "addTags: tag is empty";
                Log.e(TAG, msg);
                callback.onFailure(new Throwable(msg));
                return;
            }
        }

        getLocalInstallation().addTag(tagsName, callback);
    }

    public void removeTag(String tagName, Callback callback){
        if (userId == null) {
            String msg = "userId not initialized yet";
            Log.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }
        if (TextUtils.isEmpty(tagName)) {
            String msg = "removeTag: tag is empty";
            Log.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }

        String[] tags = new String[] {tagName};
        removeTag(tags, callback);
    }

    public void removeTag(String[] tagsName, Callback callback){
        if (userId == null) {
            String msg = "userId not initialized yet";
            Log.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }
        for (String tn : tagsName) {
            if (TextUtils.isEmpty(tn)) {
                String msg = "removeTag: tag is empty";
                Log.e(TAG, msg);
                callback.onFailure(new Throwable(msg));
                return;
            }
        }

        getLocalInstallation().removeTag(tagsName, callback);
    }

    void sendEventData(JSONArray datas, Callback callback){
        if (datas == null) {
            String msg = "Please provide a data parameter";
            Log.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }
        if(get().getInstallationId() == null){
            String msg = "Not initialized yet to send fallback event...";
            Log.e(TAG, msg);
            callback.onFailure(new Throwable(msg));
            return;
        }

        Map<String, Object> params = new HashMap<>();
        long createdAt = System.currentTimeMillis();
        String userId = get().getUserId();
        String installationId = get().getInstallationId();
        String deviceType = "android";

        params.put("createdAt", createdAt);
        params.put("userId", userId);
        params.put("installationId", installationId);
        params.put("deviceType", deviceType);
        params.put("eventData", datas);

        //Patch manufacturerId as sessionId
        try {
            Integer payloadSize = String.valueOf(JsonUtils.toJson(params)).replaceAll("(\\\\.)","/").length();
            String type = params.get("deviceType").toString();
            String manufacturerId = get().getManufacturerId(userId, installationId, type, createdAt, payloadSize);
            if(manufacturerId != null) {
                params.put("sessionId", manufacturerId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        getLocalInstallation().events(params, callback);
    }

    boolean hasInstallReferrerData() {
        return (getSharedPreferences().contains("CHK_INSTALL_REFERRER") &&
                getSharedPreferences().contains("CHK_INSTALL_REF_CLICK_TS_L") &&
                getSharedPreferences().contains("CHK_INSTALL_REF_BEGIN_TS_L"));
    }

    String getInstallReferrer() {
        String referrer;
        if((referrer = getSharedPreferences().getString("CHK_INSTALL_REFERRER", null)) == null) {
            return null;
        }
        return decrypt(referrer);

    }

    long getInstallReferrerClickTs() {
        try {
            return getSharedPreferences().getLong("CHK_INSTALL_REF_CLICK_TS_L", 0L);
        }catch (NumberFormatException ne) {
            return 0L;
        }
    }

    long getInstallReferrerInstallBeginTs() {
        try {
            return getSharedPreferences().getLong("CHK_INSTALL_REF_BEGIN_TS_L", 0L);
        }catch (NumberFormatException ne) {
            return 0L;
        }
    }

    void getApplicationInstallReferrer() {
        new InstallReferrerFetcher(context, new InstallReferrerListener() {
            @Override
            public void onInstallReferrerRead(String installReferrer, long referrerClickTimestampSeconds, long installBeginTimestampSeconds) {

                if(installReferrer == null){ return; }

                if(hasInstallReferrerData()) {
                    if(referrerClickTimestampSeconds == getInstallReferrerClickTs() &&
                            installBeginTimestampSeconds == getInstallReferrerInstallBeginTs() &&
                            installReferrer.equals(getInstallReferrer())) {
                        return;
                    }
                }
                getSharedPreferences().edit().putString("CHK_INSTALL_REFERRER", encrypt(installReferrer)).apply();
                getSharedPreferences().edit().putLong("CHK_INSTALL_REF_CLICK_TS_L", referrerClickTimestampSeconds).apply();
                getSharedPreferences().edit().putLong("CHK_INSTALL_REF_BEGIN_TS_L", installBeginTimestampSeconds).apply();

            }
        });
    }

    void sendInstallReferrer(final String _referrerStr, Context ctx) {
        final long timestamp = System.currentTimeMillis();
        if (_referrerStr == null || _referrerStr.length() == 0){
            return;
        }

        context = ctx;
        getSharedPreferences().edit().putString("CHK_RAW_INSTALL_REFERRER", encrypt(_referrerStr)).apply();
        getSharedPreferences().edit().putLong("CHK_RAW_INSTALL_REF_CLICK_TS_L", timestamp).apply();
    }

    private String getRawInstallReferrer() {
        String referrer;
        if ((referrer = getSharedPreferences().getString("CHK_RAW_INSTALL_REFERRER", null)) == null) {
            return null;
        }

        return decrypt(referrer);
    }

    private long getRawInstallReferrerClickTs() {
        try {
            return getSharedPreferences().getLong("CHK_RAW_INSTALL_REF_CLICK_TS_L", 0L);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private Map<String, String> getRawInstallReferrerParams() {
        String referrerRaw = getRawInstallReferrer();
        String referrerToParse;
        try {
            referrerToParse = URLDecoder.decode(referrerRaw, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            referrerToParse = "malformed";
        } catch (IllegalArgumentException iae) {
            referrerToParse = "malformed";
        } catch (Exception e) {
            referrerToParse = "malformed";
        }

        final UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        sanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal());
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseQuery(referrerToParse);

        HashMap<String, String> extraQueryParams = new HashMap<>();

        for (UrlQuerySanitizer.ParameterValuePair parameterValuePair : sanitizer.getParameterList()) {
            extraQueryParams.put(parameterValuePair.mParameter, parameterValuePair.mValue);
        }

        return extraQueryParams;
    }

    /**
     * calculate and return manufacturerId
     * @param userId the name of current user
     * @param uid device's Id
     * @param type device's type; its third character is used
     * @param launchTs the time we ask manufacturerId, maybe the same with createdAt
     * @param len the length of payload
     * */
    String getManufacturerId(String userId, String uid, String type, long launchTs, Integer len) {
        try {
            IdUtils utils = new IdUtils();
            char deviceTypeAsChar = '\u0002';
            if (type.length() > 2)
                //We need 3rd character
                deviceTypeAsChar = type.charAt(2);

            //Get Time Stamp as Long
            long time = Long.parseLong(Long.toString(launchTs), 10);

            String timeStr = Long.toString(time, 10);
            int prime = 9;

            //Take the last non-zero digit of the timestamp (9 if there is none)
            char[] timeArr = timeStr.toCharArray();
            for (int i = timeArr.length - 1; i >= 0; i--) {
                //Check if it's Zero
                if (!Character.toString(timeArr[i]).contains("0")) {
                    prime = Integer.parseInt(Character.toString(timeArr[i]));
                    break;
                }
            }

            int number = deviceTypeAsChar % prime;

            //position of insertion of length
            int index = Integer.parseInt(Character.toString(timeStr.charAt(timeStr.length() - 3)));

            //Convert TimeStamp into 1-Digit Numbers array
            long[] listInDigits = new long[Long.valueOf(time).toString().toCharArray().length];
            for (int i = 0; i < listInDigits.length; i++) {
                listInDigits[i] = Character.getNumericValue(Long.valueOf(time).toString().toCharArray()[i]);
            }

            //Pick top digits to insert before number part of deviceIdentifier
            List<Long> topList = IdUtils.toDigitList(Arrays.copyOfRange(listInDigits, 0, index));

            //Pick bottom digits to insert after number part of deviceIdentifier
            List<Long> bottomList = IdUtils.toDigitList(Arrays.copyOfRange(listInDigits, index, timeStr.length()));

            //Append Number part
            topList.add(Long.valueOf(number));

            //Append bottom part
            topList.addAll(bottomList);

            //build number string
            StringBuilder builder = new StringBuilder();
            for (Long l : topList) {
                builder.append(Long.toString(l));
            }
            String deviceIdentifier = builder.toString();

            //Insert payload length in the middle
            deviceIdentifier = new StringBuilder(deviceIdentifier)
                    .insert(deviceIdentifier.length() / 2, len)
                    .toString();

            //Join with string
            String timeStamp = Long.toString(launchTs);
            String userReference = userId;
            String deviceReference = uid;

            //Turn into join string
            String join;
            if (!(userReference == null || deviceReference == null || timeStamp == null)) {
                String[] val = {userReference, deviceReference, timeStamp};
                join = TextUtils.join(IdUtils.separator(), val);
            } else {
                join = "";
            }
            String manufacturerResultForHash = join;

            //Hash String
            String completeManufacturerId = IdUtils.hash(manufacturerResultForHash + deviceIdentifier);

            //Return
            return completeManufacturerId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
