/*
 * Gets or deletes the GCM instance-ID token for the client's sender id and reports outcomes as
 * PushToken events on the default EventBus. A fresh token is posted, then each non-private
 * subscription is subscribed as a topic in the background. An "unregister" extra deletes the token
 * instead and posts nothing. A missing sender id or an I/O failure is posted as an error token
 * with "---" in place of a token.
 */
package com.lorredex.push.service;

import de.greenrobot.event.EventBus;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.PushToken;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // A null or empty sender id stops here with an error event, before any instance-ID call.
        if (AdpPushClient.get().getSenderId() == null || AdpPushClient.get().getSenderId().isEmpty()){
            EventBus.getDefault().post(new PushToken("---", "SENDER_ID_NOT_EXIST"));
            return;
        }

        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            // Only a true "unregister" boolean extra deletes the token. A null intent or absent
            // extras fall through to fetching it.
            if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("unregister")){
                instanceID.deleteToken(AdpPushClient.get().getSenderId(), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            }else {
                String token = instanceID.getToken(AdpPushClient.get().getSenderId(), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                EventBus.getDefault().post(new PushToken(token));

                // Topics beginning with "private/" are skipped. All others, with or without a
                // "public/" prefix, go to subscribe, each on its own background task.
                for (final String topic : AdpPushClient.get().getSubscriptions()) {
                    if (!topic.startsWith("private/"))
                        subscribe(topic, this);
                }
            }

        } catch (IOException e) {
            // When GCM is supported, the event carries error code 201 and the exception message.
            // Otherwise it carries a fixed not-supported reason and no code.
            if (AdpPushClient.get().isGCMSupported()) {
                EventBus.getDefault().post(new PushToken("---", e.getMessage(), 201));
            } else {
                EventBus.getDefault().post(new PushToken("---", "NOT_SUPPORTED:GCM"));
            }
            return;
        }
    }

    /**
     * Fetches the token again inside the task, so this can be called on its own. Any exception is
     * swallowed and the task always returns true, so callers get no failure signal.
     */
    public static void subscribe(final String topic, final Context context) {
        AsyncTask<Void, Void, Boolean> subscribe = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    InstanceID instanceID = InstanceID.getInstance(context);
                    String token = instanceID.getToken(AdpPushClient.get().getSenderId(), GoogleCloudMessaging.INSTANCE_ID_SCOPE);

                    GcmPubSub pubSub = GcmPubSub.getInstance(context);
                    // The topic is the part after "public/" when the split gives exactly two
                    // pieces, otherwise the first piece. For example, "public/news" splits into ""
                    // and "news", giving "news", while "news" stays "news". A name of "default",
                    // in any letter case, is mapped to a fixed topic name.
                    String lastToppic = topic.split("public/")[0];
                    if (topic.split("public/").length == 2)
                        lastToppic = topic.split("public/")[1];

                    if (lastToppic.equalsIgnoreCase("default"))
                        lastToppic = "chabok";
                    pubSub.subscribe(token, "/topics/" + lastToppic, null);
                } catch (Exception e) {
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean registered) {
            }
        };
        subscribe.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
    }

    /**
     * Works like subscribe, deriving the topic name by the same "public/" and "default" rules
     * before unsubscribing and likewise ignoring errors.
     */
    public static void unsubscribe(final String topic, final Context context) {
        AsyncTask<Void, Void, Boolean> unsubscribe = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                String lastToppic = "";
                InstanceID instanceID;
                try {
                    instanceID = InstanceID.getInstance(context);
                    String token = instanceID.getToken(AdpPushClient.get().getSenderId(), GoogleCloudMessaging.INSTANCE_ID_SCOPE);

                    GcmPubSub pubSub = GcmPubSub.getInstance(context);
                    lastToppic = topic.split("public/")[0];
                    if (topic.split("public/").length == 2)
                        lastToppic = topic.split("public/")[1];

                    if (lastToppic.equalsIgnoreCase("default"))
                        lastToppic = "chabok";
                    pubSub.unsubscribe(token, "/topics/" + lastToppic);
                } catch (Exception e) {
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean registered) {
            }
        };
        unsubscribe.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
    }
}
