package com.google.android.gms.iid;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' InstanceID (a device service): makes a random token per
 * sender id and scope and keeps it, in memory, until deleteToken. Needs Play services on the
 * device; a sender id that is not a number is refused, as GCM refuses an unknown sender.
 */
public class InstanceID {
    /**
     * Tokens live only while the process runs; real ones are kept across restarts.
     */
    private static final Map<String, String> TOKENS = new HashMap<String, String>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String senderId, String scope) throws IOException {
        check(senderId);
        synchronized (TOKENS) {
            String key = senderId + "|" + scope;
            String token = TOKENS.get(key);
            if (token == null) {
                byte[] bytes = new byte[32];
                RANDOM.nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                TOKENS.put(key, token);
            }
            return token;
        }
    }

    public void deleteToken(String senderId, String scope) throws IOException {
        check(senderId);
        synchronized (TOKENS) {
            TOKENS.remove(senderId + "|" + scope);
        }
    }

    private void check(String senderId) throws IOException {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        if (senderId == null || !senderId.matches("[0-9]+")) {
            throw new IOException("INVALID_SENDER");
        }
    }
}
