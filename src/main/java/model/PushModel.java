package model;

import callbacks.RequestInterceptor;
import remoting.ResponseCallbacks;
import rest.RestAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A model of the REST API: a map of properties under its repository's path, saved to and destroyed
 * on the server.
 */
public class PushModel {

    /** Outcome of saving or destroying a model. */
    public interface SaveListener {

        void onSuccess();

        void onError(Throwable t);
    }

    private final RestAdapter adapter;
    private final String path;
    private final Map<String, Object> properties = new HashMap<>();

    public PushModel(RestAdapter adapter, String path) {
        this.adapter = adapter;
        this.path = path;
    }

    public void putAll(Map<String, ?> values) {
        // Null values throw (HashMap.putAll). Later calls override keys that are already set.
        properties.putAll(values);
    }

    /** The server's id of this model, or null before it is first saved. */
    public String getId() {
        Object id = properties.get("id");
        // The server may answer the id as a number; its text is returned, e.g. 42 gives "42".
        return id == null ? null : String.valueOf(id);
    }

    /**
     * POST {path} when the model has no id yet, PUT {path}/{id} otherwise, with the properties as the
     * interceptor returns them; the id the server answers becomes the model's.
     */
    public void save(final SaveListener listener, RequestInterceptor interceptor) {
        // A copy, so changes the interceptor makes to the body never reach the model's properties.
        Map<String, Object> body = new HashMap<>(properties);
        Map<String, ?> sent = interceptor == null ? body : interceptor.beforeSendingRequest(body);
        // Read once when save is called: no id means POST {path}, otherwise PUT {path}/{id}.
        String id = getId();
        adapter.request(id == null ? "POST" : "PUT", id == null ? path : path + "/" + id, sent,
            new ResponseCallbacks.StringCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // An answer without "id" keeps the model's old id. A body that is not a
                        // JSON object goes to onError even though the HTTP call succeeded.
                        Object savedId = new JSONObject(response).opt("id");
                        if (savedId != null) {
                            // Stored before the listener runs, so onSuccess already sees the new
                            // getId().
                            properties.put("id", savedId);
                        }
                    } catch (JSONException e) {
                        listener.onError(e);
                        return;
                    }
                    listener.onSuccess();
                }

                @Override
                public void onError(Throwable t) {
                    listener.onError(t);
                }
            });
    }

    /** DELETE {path}/{id}. */
    public void destroy(final SaveListener listener) {
        // getId() is joined into the path as text, so the model must have an id.
        adapter.request("DELETE", path + "/" + getId(), null, new ResponseCallbacks.StringCallback() {
            @Override
            public void onSuccess(String response) {
                listener.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                listener.onError(t);
            }
        });
    }
}
