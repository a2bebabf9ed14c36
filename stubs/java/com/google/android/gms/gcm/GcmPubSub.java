package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play services' GcmPubSub (a device service): keeps, in memory, the topics
 * each token is subscribed to. Needs Play services on the device, as the real one does.
 */
public class GcmPubSub {
    private static final Map<String, Set<String>> TOPICS = new HashMap<String, Set<String>>();

    private final Context context;

    private GcmPubSub(Context context) {
        this.context = context;
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String token, String topic, Bundle extras) throws IOException {
        checkTopic(topic);
        checkService();
        synchronized (TOPICS) {
            Set<String> topics = TOPICS.get(token);
            if (topics == null) {
                topics = new HashSet<String>();
                TOPICS.put(token, topics);
            }
            topics.add(topic);
        }
    }

    public void unsubscribe(String token, String topic) throws IOException {
        checkTopic(topic);
        checkService();
        synchronized (TOPICS) {
            Set<String> topics = TOPICS.get(token);
            if (topics != null) {
                topics.remove(topic);
            }
        }
    }

    /** A copy of the topics the token is subscribed to (empty for an unknown token). */
    public static Set<String> topicsOf(String token) {
        synchronized (TOPICS) {
            Set<String> topics = TOPICS.get(token);
            return topics == null ? new HashSet<String>() : new HashSet<String>(topics);
        }
    }

    private static void checkTopic(String topic) {
        // Only the prefix is checked; the real check also limits the characters and length after
        // it.
        if (topic == null || !topic.startsWith("/topics/")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
    }

    private void checkService() throws IOException {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
    }
}
