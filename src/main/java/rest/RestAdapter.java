package rest;

import com.lorredex.push.NetworkUtils;

import model.PushModel;
import remoting.ResponseCallbacks;
import util.JsonUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The client's way to the REST API under a base URL: makes repositories and carries out every request
 * (JSON bodies, the access token in the Authorization header) off the main thread, delivering the
 * answer on the main thread.
 */
public class RestAdapter {

    // One thread: requests reach the server in the order they were made.
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context context;
    private final String baseUrl;
    /**
     * Every callback is posted here, so callbacks always run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read when the queued request runs, not when request() is called.
     */
    private String accessToken;

    public RestAdapter(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Whether the device has a connected network. */
    public boolean isConnected() {
        return NetworkUtils.isConnected(context);
    }

    /** The repository of the named model; its path is the plural of the name ("installation": "installations"). */
    public Repository<PushModel> createRepository(String name) {
        // The path is the name with "s" appended, e.g. "verification" gives "verifications".
        return new Repository<>(this, name + "s");
    }

    /**
     * Sends method path (relative to the base URL) with body as JSON (none when null); the answer's body
     * reaches callback.onSuccess, a failure or a status of 400 or more callback.onError, on the main thread.
     */
    public void request(final String method, final String path, Object body,
                        final ResponseCallbacks.StringCallback callback) {
        final String json;
        try {
            // Converted on the caller's thread before anything is queued; a failure sends no
            // request.
            json = body == null ? null : JsonUtils.toJson(body).toString();
        } catch (final Exception e) {
            // Posted instead of called, so onError never runs inside request() itself.
            deliverError(callback, e);
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final String answer;
                try {
                    answer = send(method, path, json);
                } catch (final Exception e) {
                    deliverError(callback, e);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(answer);
                    }
                });
            }
        });
    }

    private void deliverError(final ResponseCallbacks.StringCallback callback, final Throwable t) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(t);
            }
        });
    }

    private String send(String method, String path, String json) throws IOException {
        // Plain concatenation: paths have no leading slash ("installations/…"), so baseUrl must
        // end with "/".
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (accessToken != null) {
                // The token is the whole header value; no scheme is prepended.
                connection.setRequestProperty("Authorization", accessToken);
            }
            if (json != null) {
                // Encoded as UTF-8 to match the charset in the Content-Type.
                byte[] bytes = json.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    // Closed before the response code is read; getResponseCode() completes the
                    // exchange.
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            // A 400+ answer is read from the error stream, which can be null and then reads as "".
            String answer = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status >= 400) {
                // The message carries status, method, path and body, e.g. "HTTP 404 for GET
                // installations/x/deferredDeepLink: …".
                throw new IOException("HTTP " + status + " for " + method + " " + path + ": " + answer);
            }
            return answer;
        } finally {
            // In finally so the connection is released on failure too.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            // A missing stream reads as an empty body.
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            // Decoded once at the end, so a multi-byte character split across two 4096-byte reads
            // stays whole.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
