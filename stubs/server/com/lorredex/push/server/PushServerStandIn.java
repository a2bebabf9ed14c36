package com.lorredex.push.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

/**
 * Stands in for the push server, which cannot be had: its REST API and its MQTT broker, for the tests
 * and the example, on loopback only.
 * <p>
 * REST: HTTPS on 127.0.0.1:443 under {@code /api/}, the calls that the client's rest/ and model/ make, everything
 * in memory; a request whose Authorization header is not the api key given to {@link #start} gets 401.
 * MQTT: an embedded Moquette broker, TLS on 127.0.0.1:4443, any client accepted. Both serve the PKCS12
 * keystore named by the system property {@code test.keystore} (password
 * {@code javax.net.ssl.trustStorePassword}), which is also the clients' trust store.
 * <p>
 * Started once per JVM and never stopped (stopping the broker takes seconds); its threads are not
 * daemons, so a program that starts it ends with System.exit.
 */
public class PushServerStandIn {

    private static final String STATE = PushServerStandIn.class.getName() + ".state";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static PushServerStandIn instance;

    /**
     * The server's state as text: "apiKey", "installation/{id}" and "events/{id}" (JSON),
     * "deepLink/{id}", "queuedDeepLink", "code/{userId}". It is kept in the system properties, so the
     * copies of this class that Robolectric sandboxes load each find the one server; compound changes
     * hold its lock.
     */
    private final Map<String, String> state;

    private PushServerStandIn(Map<String, String> state) {
        this.state = state;
    }

    /** Starts the stand-in on first call in the JVM; every call returns it (with the first api key). */
    @SuppressWarnings("unchecked")
    public static synchronized PushServerStandIn start(String apiKey) {
        if (instance == null) {
            Map<String, String> state = (Map<String, String>) System.getProperties()
                    .computeIfAbsent(STATE, k -> new ConcurrentHashMap<String, String>());
            PushServerStandIn server = new PushServerStandIn(state);
            synchronized (state) {
                if (state.putIfAbsent("apiKey", apiKey) == null) {
                    try {
                        server.serve();
                    } catch (Exception e) {
                        state.remove("apiKey");
                        throw new IllegalStateException("push server stand-in did not start", e);
                    }
                }
            }
            instance = server;
        }
        return instance;
    }

    private void serve() throws Exception {
        String keystore = System.getProperty("test.keystore");
        String password = System.getProperty("javax.net.ssl.trustStorePassword");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/api/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        Properties broker = new Properties();
        broker.setProperty("host", "127.0.0.1");
        broker.setProperty("port", "disabled");
        broker.setProperty("ssl_port", "4443");
        broker.setProperty("jks_path", keystore);
        broker.setProperty("key_store_type", "pkcs12");
        broker.setProperty("key_store_password", password);
        broker.setProperty("key_manager_password", password);
        broker.setProperty("allow_anonymous", "true");
        broker.setProperty("persistence_enabled", "false");
        broker.setProperty("telemetry_enabled", "false");
        broker.setProperty("netty.epoll", "false");
        new Server().startServer(new MemoryConfig(broker));
    }

    // ---- REST ----

    /** A refusal: its status and message become the answer. */
    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) {
        int status = 200;
        String answer;
        try {
            if (!state.get("apiKey").equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new Refusal(401, "Authorization required");
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
            synchronized (state) {
                answer = route(exchange.getRequestMethod(), path, body).toString();
            }
        } catch (Refusal r) {
            status = r.status;
            answer = error(status, r.getMessage());
        } catch (JSONException e) {
            status = 400;
            answer = error(status, e.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = error(status, String.valueOf(e));
        }
        try {
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    private static String error(int status, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("status", status).put("message", message)).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private JSONObject route(String method, String[] path, JSONObject body) throws JSONException {
        String id = path.length > 1 ? path[1] : null;
        String shape = String.join("/", path);
        if (path[0].equals("installations") && id != null && !shape.equals("installations/events")) {
            String[] named = path.clone();
            named[1] = "{id}";
            shape = String.join("/", named);
        }
        String call = method + " " + shape;
        switch (call) {
            case "POST installations":
                return createInstallation(body);
            case "PUT installations/{id}":
                return updateInstallation(id, body);
            case "DELETE installations/{id}":
                stored(id);
                state.remove("installation/" + id);
                state.remove("deepLink/" + id);
                return new JSONObject().put("count", 1);
            case "POST installations/events": {
                String installationId = body.optString("installationId", null);
                stored(installationId);
                return new JSONObject().put("count", addEvents(installationId, body.getJSONArray("eventData")));
            }
            case "PUT installations/{id}/userInfo": {
                JSONObject installation = stored(id);
                installation.put("userInfo", body.getJSONObject("userInfo"));
                store(installation);
                return installation.getJSONObject("userInfo");
            }
            case "POST installations/{id}/incrementAttribute": {
                JSONObject installation = stored(id);
                JSONObject attributes = installation.optJSONObject("userInfo");
                if (attributes == null) {
                    attributes = new JSONObject();
                    installation.put("userInfo", attributes);
                }
                JSONArray fields = body.getJSONArray("fields");
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject field = fields.getJSONObject(i);
                    String attribute = field.getString("attribute");
                    attributes.put(attribute, attributes.optDouble(attribute, 0) + field.getDouble("value"));
                }
                store(installation);
                return attributes;
            }
            case "POST installations/{id}/addTags":
            case "POST installations/{id}/removeTags": {
                JSONObject installation = stored(id);
                Set<String> tags = strings(installation.optJSONArray("tags"));
                Set<String> given = strings(body.getJSONArray("tags"));
                if (call.endsWith("addTags")) {
                    tags.addAll(given);
                } else {
                    tags.removeAll(given);
                }
                installation.put("tags", new JSONArray(tags));
                store(installation);
                return new JSONObject().put("tags", installation.getJSONArray("tags"));
            }
            case "GET installations/{id}/deferredDeepLink": {
                stored(id);
                String uri = state.remove("deepLink/" + id);
                return uri == null ? new JSONObject() : new JSONObject().put("deepLink", uri);
            }
            case "POST verifications/requestCode": {
                String userId = body.getString("userId");
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                state.put("code/" + userId, code);
                System.out.println("push server stand-in: sending verification code " + code + " to " + userId
                        + " (app " + body.optString("appId") + ", via " + body.optString("media", "default") + ")");
                return new JSONObject().put("sent", true);
            }
            case "POST verifications/verifyCode": {
                String userId = body.getString("userId");
                String kept = state.get("code/" + userId);
                if (kept == null || !kept.equals(String.valueOf(body.get("code")))) {
                    throw new Refusal(401, "Wrong verification code");
                }
                state.remove("code/" + userId);
                return new JSONObject().put("verified", true);
            }
            default:
                throw new Refusal(404, "Not found: " + method + " /api/" + String.join("/", path));
        }
    }

    /** POST installations: a new id; a queued deep link goes to this installation. */
    private JSONObject createInstallation(JSONObject body) throws JSONException {
        String id = UUID.randomUUID().toString();
        String deepLink = state.remove("queuedDeepLink");
        if (deepLink != null) {
            state.put("deepLink/" + id, deepLink);
        }
        return updateInstallation(id, body);
    }

    /**
     * Stores the body's properties over the installation's (made if missing). Event data that the client
     * sends along with an installation (its fallback for events it could not publish) joins the events.
     */
    private JSONObject updateInstallation(String id, JSONObject body) throws JSONException {
        String text = state.get("installation/" + id);
        JSONObject installation = text == null ? new JSONObject() : new JSONObject(text);
        JSONArray eventData = body.optJSONArray("eventData");
        body.remove("eventData");
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            installation.put(key, body.get(key));
        }
        installation.put("id", id);
        store(installation);
        if (eventData != null) {
            addEvents(id, eventData);
        }
        return installation;
    }

    private int addEvents(String installationId, JSONArray eventData) throws JSONException {
        JSONArray events = events(installationId);
        for (int i = 0; i < eventData.length(); i++) {
            events.put(eventData.get(i));
        }
        state.put("events/" + installationId, events.toString());
        return eventData.length();
    }

    private JSONObject stored(String id) throws JSONException {
        JSONObject installation = installation(id);
        if (installation == null) {
            throw new Refusal(404, "Unknown installation " + id);
        }
        return installation;
    }

    private void store(JSONObject installation) throws JSONException {
        state.put("installation/" + installation.getString("id"), installation.toString());
    }

    private static Set<String> strings(JSONArray array) throws JSONException {
        Set<String> set = new LinkedHashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            set.add(array.getString(i));
        }
        return set;
    }

    // ---- state, for tests and the example ----

    /** The stored installation (a copy), or null. */
    public JSONObject installation(String id) {
        String text = id == null ? null : state.get("installation/" + id);
        try {
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The event data received for an installation, in order (a copy; empty when none). */
    public JSONArray events(String installationId) {
        String text = state.get("events/" + installationId);
        try {
            return text == null ? new JSONArray() : new JSONArray(text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The installation's tags (empty when none). */
    public JSONArray tags(String id) {
        JSONObject installation = installation(id);
        JSONArray tags = installation == null ? null : installation.optJSONArray("tags");
        return tags == null ? new JSONArray() : tags;
    }

    /** The installation's user attributes, its {@code userInfo} (empty when none). */
    public JSONObject userInfo(String id) {
        JSONObject installation = installation(id);
        JSONObject userInfo = installation == null ? null : installation.optJSONObject("userInfo");
        return userInfo == null ? new JSONObject() : userInfo;
    }

    /** Queues a deep link that the next new installation gets from deferredDeepLink, once. */
    public void queueDeepLink(String uri) {
        state.put("queuedDeepLink", uri);
    }

    /** The verification code kept for a user (the one "sent"), or null. */
    public String codeFor(String userId) {
        return state.get("code/" + userId);
    }
}
