package rest;

import callbacks.ModelCallback;
import model.PushModel;
import remoting.ResponseCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The models under one path of the REST API ("installations", "verifications"): makes models and
 * calls the path's methods.
 */
public class Repository<T> {

    private final RestAdapter adapter;
    private final String path;

    /**
     * Package-private: repositories are made through RestAdapter.createRepository.
     */
    Repository(RestAdapter adapter, String path) {
        this.adapter = adapter;
        this.path = path;
    }

    /** A model of this path holding the given properties. */
    @SuppressWarnings("unchecked")
    public T createModel(Map<String, ?> properties) {
        PushModel model = new PushModel(adapter, path);
        model.putAll(properties);
        // The object is always a PushModel. A T that is not PushModel or one of its supertypes
        // fails with ClassCastException where the caller uses it.
        return (T) model;
    }

    /** POST {path}/{method} with params as the body; the answer's body reaches the callback. */
    public void invokeStaticMethod(String method, Map<String, ?> params, ResponseCallbacks.StringCallback callback) {
        // Always POST, whatever the method name.
        adapter.request("POST", path + "/" + method, params, callback);
    }

    /** POST {path}/requestCode {"userId"}: asks the server to send the user a verification code. */
    public void requestCode(String userId, final ModelCallback<T> callback) {
        invokeStaticMethod("requestCode", Collections.singletonMap("userId", userId),
            new ResponseCallbacks.StringCallback() {
                @Override
                public void onSuccess(String response) {
                    Map<String, Object> properties = new HashMap<>();
                    try {
                        JSONObject answer = new JSONObject(response);
                        // Each top-level key of the answer becomes a property. Nested objects and
                        // arrays stay as JSONObject and JSONArray.
                        for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            properties.put(key, answer.get(key));
                        }
                    } catch (JSONException e) {
                        // An answer that is not a JSON object reaches onError and no model is
                        // made.
                        callback.onError(e);
                        return;
                    }
                    // Outside the try, so an exception thrown by the callback is not reported as
                    // onError.
                    callback.onSuccess(createModel(properties));
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
    }
}
