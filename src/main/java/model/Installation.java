package model;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.Callback;

import callbacks.RequestInterceptor;
import remoting.ResponseCallbacks;
import rest.RestAdapter;
import util.PropertyHelper;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This device's installation on the push server: the properties the client sets on it, and the
 * server calls made on its behalf. Its id, once the server gave one, is kept in the preferences.
 */
public class Installation {

    private static final String PATH = "installations";

    private final Context context;
    private final RestAdapter adapter;
    /**
     * Handed out as is by getProperties(), so writes through that map change the installation.
     */
    private final Map<String, Object> properties = new HashMap<>();

    public Installation(Context context, RestAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    public void setAppId(String appId) {
        properties.put("appId", appId);
    }

    public void setAppVersion(String appVersion) {
        properties.put("appVersion", appVersion);
    }

    public void setUserId(String userId) {
        properties.put("userId", userId);
    }

    public void setSubscriptions(String[] subscriptions) {
        // The array is cloned so later changes to the caller's array do not reach the stored list.
        // Null is stored as null, which the save leaves out.
        properties.put("subscriptions", subscriptions == null ? null : Arrays.asList(subscriptions.clone()));
    }

    public void setAdId(String adId) {
        properties.put("adId", adId);
    }

    public void setAdIdEnabled(boolean adIdEnabled) {
        // Stored boxed and never null, so it is always sent.
        properties.put("adIdEnabled", adIdEnabled);
    }

    public void setDeviceToken(String deviceToken) {
        properties.put("deviceToken", deviceToken);
    }

    public void setTokenStatus(String tokenStatus) {
        properties.put("tokenStatus", tokenStatus);
    }

    public String getTokenStatus() {
        return (String) properties.get("tokenStatus");
    }

    public void setTokenError(String tokenError, int tokenErrorCode) {
        // Error text and code are always set together.
        properties.put("tokenError", tokenError);
        properties.put("tokenErrorCode", tokenErrorCode);
    }

    /** The properties set so far (the map itself). */
    public Map<String, Object> getProperties() {
        return properties;
    }

    /** The installation's id that the server gave, or null while it has none. */
    public String getId() {
        // The id is not kept in properties; it is read from the client on every call.
        return AdpPushClient.get().getInstallationId();
    }

    /** What every request about the installation carries: its id (once it has one) and device type. */
    public Map<String, Object> getRequireParams() {
        // A new map each call. "id" is absent before the first save, which makes PushModel.save
        // POST instead of PUT.
        Map<String, Object> params = new HashMap<>();
        params.put("deviceType", "android");
        String id = getId();
        if (id != null) {
            params.put("id", id);
        }
        return params;
    }

    /**
     * Saves the installation with its properties and the given ones (POST the first time, PUT after);
     * the id the server answers is stored before the listener hears of the success.
     */
    public void save(HashMap<String, Object> props, final PushModel.SaveListener listener, RequestInterceptor interceptor) {
        // Null properties are dropped, and deviceType and the id are added; the repository path is
        // "installations".
        final PushModel model = adapter.createRepository("installation")
            .createModel(PropertyHelper.getProperties(this, false, true));
        // props must not be null (HashMap.putAll throws). Its entries are put last and override
        // same-named properties, "id" and "deviceType" included.
        model.putAll(props);
        model.save(new PushModel.SaveListener() {
            @Override
            public void onSuccess() {
                // The id is wrapped in a one-element JSON array and encrypted before it is stored,
                // e.g. "abc" becomes ["abc"].
                String stored = AdpPushClient.get().encrypt(new JSONArray().put(model.getId()).toString());
                // apply() updates the preferences in memory at once and writes to disk later, so
                // the stored id is visible before the listener runs.
                context.getSharedPreferences(config.AppConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .edit().putString("installationId", stored).apply();
                listener.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                listener.onError(t);
            }
        }, interceptor);
    }

    /** PUT installations/{id}/userInfo {"userInfo": …}: replaces the user attributes. */
    public void userInfo(String id, Map<String, ?> userInfo, final Callback<Boolean> callback) {
        // The id is joined into the path as text; it must be set by the caller.
        send("PUT", PATH + "/" + id + "/userInfo", Collections.singletonMap("userInfo", userInfo), done(callback));
    }

    /** POST installations/{id}/incrementAttribute {"fields": [{"attribute", "value"}]}. */
    public void incrementAttribute(String id, JSONArray fields, final Callback<Boolean> callback) {
        send("POST", PATH + "/" + id + "/incrementAttribute", Collections.singletonMap("fields", fields), done(callback));
    }

    /** POST installations/{id}/addTags {"tags": […]}; the callback gets the answer (the installation's tags). */
    public void addTag(String[] tags, Callback<JSONObject> callback) {
        // getId() is joined into the path as text, so the installation must already have an id.
        send("POST", PATH + "/" + getId() + "/addTags", Collections.singletonMap("tags", tags), callback);
    }

    /** POST installations/{id}/removeTags {"tags": […]}; the callback gets the answer (the installation's tags). */
    public void removeTag(String[] tags, Callback<JSONObject> callback) {
        send("POST", PATH + "/" + getId() + "/removeTags", Collections.singletonMap("tags", tags), callback);
    }

    /** POST installations/events with the given params; the callback gets the answer. */
    public void events(Map<String, ?> params, Callback<JSONObject> callback) {
        send("POST", PATH + "/events", params, callback);
    }

    /** GET installations/{id}/deferredDeepLink: the deep link kept for this installation, or null. */
    public void deferredDeepLink(String id, final Callback<Uri> callback) {
        // A null body sends the GET without a request body.
        send("GET", PATH + "/" + id + "/deferredDeepLink", null, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject answer) {
                // An answer without "deepLink" yields a null Uri instead of parsing.
                String deepLink = answer.optString("deepLink", null);
                callback.onSuccess(deepLink == null ? null : Uri.parse(deepLink));
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    @Override
    public String toString() {
        return "installation " + properties;
    }

    /**
     * The answer is dropped; success is reported only as true.
     */
    private static Callback<JSONObject> done(final Callback<Boolean> callback) {
        return new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject answer) {
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        };
    }

    private void send(String method, String path, Map<String, ?> body, final Callback<JSONObject> callback) {
        adapter.request(method, path, body, new ResponseCallbacks.StringCallback() {
            @Override
            public void onSuccess(String response) {
                JSONObject answer;
                try {
                    // The answer must be a JSON object. An empty body or an array goes to
                    // onFailure.
                    answer = new JSONObject(response);
                } catch (JSONException e) {
                    callback.onFailure(e);
                    return;
                }
                // Called outside the try, so an exception thrown by the callback is not turned
                // into onFailure.
                callback.onSuccess(answer);
            }

            @Override
            public void onError(Throwable t) {
                callback.onFailure(t);
            }
        });
    }
}
