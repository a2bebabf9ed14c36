/*
 * Checks how AdpPushClient registers, connects and unregisters against a local push server and
 * MQTT broker. setUp starts the server with the key TestApp gives init, and hooks a Recorder onto
 * the bus so the events the client posts can be checked. Nothing moves unless a test waits,
 * because TestHost.await runs the main looper and the started services between checks. Each test
 * then reads the installation the server saved.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorredex.push.server.PushServerStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** What an app's listener sees on the bus. */
    public static class Recorder {
        /**
         * A copy-on-write list, so await loops can call contains while the bus adds events without
         * a ConcurrentModificationException.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();

        public void onEvent(ConnectionStatus status) {
            events.add(status);
        }

        public void onEvent(EventStatus status) {
            events.add(status);
        }

        /**
         * The bus picks the onEvent overload by the event's type. Messages are kept by body alone,
         * so tests look for the body string, as in "to the channel".
         */
        public void onEvent(PushMessage message) {
            events.add(message.getBody());
        }
    }

    PushServerStandIn server;
    AdpPushClient client;
    Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        // Uses the same key TestApp.onCreate gave init, so the server accepts this client's
        // requests. The refused-key test builds a client with another key.
        server = PushServerStandIn.start(TestHost.API_KEY);
        client = AdpPushClient.get().addListener(recorder);
    }

    /** The app is opened, registers, and the host runs the services it starts until it is connected. */
    static void registerAndConnect(AdpPushClient client, String userId) {
        Robolectric.buildActivity(TestApp.HandlerActivity.class).setup();
        client.register(userId);
        TestHost.await("registration", () -> client.getInstallationId() != null && !client.registering);
        TestHost.await("connection", () -> status(client) == ConnectionStatus.CONNECTED);
    }

    /**
     * The one-element array lets the anonymous callback hand back a value. It is read as soon as
     * getStatus returns, so a later or failed callback leaves null, which the await conditions
     * treat as not yet connected.
     */
    static ConnectionStatus status(AdpPushClient client) {
        ConnectionStatus[] status = new ConnectionStatus[1];
        client.getStatus(new Callback<ConnectionStatus>() {
            @Override
            public void onSuccess(ConnectionStatus value) {
                status[0] = value;
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
        return status[0];
    }

    @Test
    public void registerSavesTheInstallationAndSubscribesItsTopicsOnTheBroker() throws Exception {
        registerAndConnect(client, "user1");

        String id = client.getInstallationId();
        assertTrue(client.isRegistered());
        JSONObject saved = server.installation(id);
        assertEquals("myapp", saved.getString("appId"));
        assertEquals("user1", saved.getString("userId"));
        assertEquals("android", saved.getString("deviceType"));
        assertEquals("default", saved.getJSONArray("subscriptions").getString(0));
        assertEquals(1, saved.getInt("launchCount"));
        assertEquals("NOT_SUPPORTED:GCM", saved.getString("tokenStatus"));
        assertFalse(saved.getBoolean("isGuest"));
        assertTrue(saved.has("manufacturerId"));
        // getStatus saying CONNECTED is not enough: the listener must also have been sent the
        // CONNECTED status.
        TestHost.await("CONNECTED", () -> recorder.events.contains(ConnectionStatus.CONNECTED));

        // A second MQTT client, named server and shadowing the field, publishes at QoS 1 to the
        // user's default channel and to the topic ending in the installation id. Both bodies
        // arriving shows the client subscribed to both.
        MqttClient server = new MqttClient("ssl://127.0.0.1:4443", "test-server", new MemoryPersistence());
        server.connect();
        server.publish("app/myapp/user/user1/default", "{\"id\":\"m1\",\"body\":\"to the channel\"}".getBytes(), 1, false);
        server.publish("app/myapp/user/user1/" + id, "{\"id\":\"m2\",\"body\":\"to the device\"}".getBytes(), 1, false);
        server.disconnect();
        TestHost.await("both messages", () -> recorder.events.contains("to the channel") && recorder.events.contains("to the device"));
    }

    @Test
    public void aGuestRegistersWithAGeneratedIdAndAnotherUserRegistersAnew() throws Exception {
        Robolectric.buildActivity(TestApp.HandlerActivity.class).setup();
        client.registerAsGuest();
        TestHost.await("guest registration", () -> client.getInstallationId() != null && !client.registering);
        String guestId = client.getUserId();
        JSONObject guest = server.installation(client.getInstallationId());
        assertTrue(guest.getBoolean("isGuest"));
        assertEquals("CHABOK_GUEST", guest.getJSONArray("tags").getString(0));
        assertEquals(guestId, guest.getString("userId"));
        assertEquals(32, guestId.length());

        String first = client.getInstallationId();
        client.register("user2");
        // The guest registration already set an installation id. The wait must also see that id
        // change, or it would pass before user2 is registered.
        TestHost.await("registration of user2", () -> client.getInstallationId() != null
                && !client.getInstallationId().equals(first) && !client.registering);
        JSONObject user2 = server.installation(client.getInstallationId());
        assertEquals(guestId, user2.getString("reregisteredFrom"));
        assertFalse(user2.getBoolean("isGuest"));
    }

    @Test
    public void aUserWhoSwitchesToAGuestIsSavedAsAGuestThatKeepsItsId() throws Exception {
        registerAndConnect(client, "ivan");
        String ivan = client.getInstallationId();
        client.registerAsGuest();
        // Ivan's installation id is already set, so the wait is for a different one.
        TestHost.await("guest registration", () -> !ivan.equals(client.getInstallationId()) && !client.registering);
        String guestId = client.getUserId();
        String installation = client.getInstallationId();
        JSONObject guest = server.installation(installation);
        assertTrue(guest.getBoolean("isGuest"));
        assertEquals("CHABOK_GUEST", guest.getJSONArray("tags").getString(0));

        // Registering as a guest again, while already a guest, keeps both the generated user id
        // and the installation.
        client.registerAsGuest();
        TestHost.await("registration", () -> !client.registering);
        assertEquals(guestId, client.getUserId());
        assertEquals(installation, client.getInstallationId());
    }

    @Test
    public void invalidUserIdsAreRefused() {
        // The refused ids are null, empty, blank and the word null, plus ids with a space, the
        // MQTT wildcards # and +, the level separator /, * or a backslash. The user id is a topic
        // level, as the publishes above show.
        for (String userId : new String[]{null, "", " ", "null", "a b", "a#b", "a+b", "a/b", "a*b", "a\\b",
                new String(new char[65]).replace('\0', 'u')}) {
            assertThrows(userId, IllegalArgumentException.class, () -> client.register(userId));
        }
    }

    @Test
    public void aRefusedApiKeyFailsTheRegistrationAndSchedulesARetry() {
        // Drops the client TestApp built, so that init makes a new one with the wrong key.
        TestHost.reset();
        Application app = RuntimeEnvironment.getApplication();
        client = AdpPushClient.init(app, TestApp.HandlerActivity.class, "myapp/123456789", "wrong-key", "user", "pass")
                .addListener(recorder);
        // failed_tries is static and outlives tests, so it is zeroed to count only this
        // registration's failure.
        AdpPushClient.failed_tries = 0;
        Robolectric.buildActivity(TestApp.HandlerActivity.class).setup();
        client.register("user1");

        TestHost.await("failure", () -> recorder.events.contains(EventStatus.FailInstallationReq));
        // The failure also posts DISCONNECTED, clears registering and leaves the client
        // unregistered, with exactly one failed try counted.
        assertTrue(recorder.events.contains(ConnectionStatus.DISCONNECTED));
        assertFalse(client.registering);
        assertFalse(client.isRegistered());
        assertEquals(1, AdpPushClient.failed_tries);
    }

    @Test
    public void unregisterDisconnectsAndDeletesTheInstallation() {
        registerAndConnect(client, "user1");
        String id = client.getInstallationId();

        client.unregister();
        // The installation must vanish from the server and the status must drop to DISCONNECTED.
        TestHost.await("deletion", () -> server.installation(id) == null);
        TestHost.await("disconnection", () -> status(client) == ConnectionStatus.DISCONNECTED);
        assertFalse(client.isRegistered());
        assertNull(client.getUserId());
        assertNull(client.getSharedPreferences().getStringSet("topics", null));
        // The old installation id is gone: the client now holds null or a new id.
        assertNotEquals(id, client.getInstallationId());
    }
}
