/*
 * Tests event tracking against a local push server and a broker-side MQTT subscriber. Tracked
 * events, purchases and deep links go out over MQTT on per-installation topics under app/myapp,
 * while background publishes and events made while disconnected are posted to the server by
 * request and then purged from EventStorage. setUp resets EventStorage's static state and clears
 * the shared message list, and the subscriber is connected once and kept in static fields across
 * tests. Each test connects, acts, then polls with TestHost.await until the expected message,
 * server event or purge appears, advancing the main looper where elapsed time matters.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lorredex.push.server.PushServerStandIn;
import com.lorredex.push.service.ChabokNotificationOpenedReceiver;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventTrackingTest {

    PushServerStandIn server;
    AdpPushClient client;
    Application app = RuntimeEnvironment.getApplication();
    /** The server's side on MQTT, connected once: the broker copes badly with subscribers that come and go. */
    static MqttClient broker;
    /** Messages the broker passed on to the test: topic, then payload. */
    static final List<String[]> published = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = PushServerStandIn.start(TestHost.API_KEY);
        client = AdpPushClient.get();
        // EventStorage keeps pendingIds and stopped in static fields that outlive a test, so
        // reflection resets them: stopped to false and pendingIds to a new empty set. The cast to
        // Object lets both branches of the conditional share one type.
        for (String name : new String[]{"pendingIds", "stopped"}) {
            Field field = EventStorage.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("stopped") ? (Object) false : new HashSet<String>());
        }
        published.clear();
        // Only the first test connects the subscriber; later tests reuse it and rely on the clear
        // above to see only their own messages.
        if (broker == null) {
            broker = new MqttClient("ssl://127.0.0.1:4443", MqttClient.generateClientId(), new MemoryPersistence());
            broker.connect();
            // The filter app/myapp/# at QoS 1 catches every topic under the app, and each message
            // is kept as its topic and its payload decoded to a string.
            broker.subscribe("app/myapp/#", 1, (topic, m) -> published.add(new String[]{topic, new String(m.getPayload())}));
        }
    }

    /**
     * Polls until a message has arrived on exactly that topic, then parses the payload of the
     * first such message; later messages on the same topic are ignored.
     */
    JSONObject awaitPublished(String topic) throws Exception {
        TestHost.await(topic, () -> published.stream().anyMatch(p -> p[0].equals(topic)));
        return new JSONObject(published.stream().filter(p -> p[0].equals(topic)).findFirst().get()[1]);
    }

    /** Waits until the stand-in holds an event whose data has that eventName. */
    JSONObject awaitEvent(String id, String name) {
        TestHost.await(name, () -> find(server.events(id), name) != null);
        return find(server.events(id), name);
    }

    /**
     * Scans the server's events in order and returns the first whole event, not only its data,
     * whose data.eventName matches. Events without a data object are skipped, and null means no
     * match yet.
     */
    static JSONObject find(JSONArray events, String name) {
        for (int i = 0; i < events.length(); i++) {
            JSONObject data = events.optJSONObject(i).optJSONObject("data");
            if (data != null && name.equals(data.optString("eventName"))) {
                return events.optJSONObject(i);
            }
        }
        return null;
    }

    /** Registers and waits until the dispatcher too has seen the connection. */
    void connect() {
        RegistrationTest.Recorder recorder = new RegistrationTest.Recorder();
        client.addListener(recorder);
        RegistrationTest.registerAndConnect(client, "user1");
        TestHost.await("CONNECTED", () -> recorder.events.contains(ConnectionStatus.CONNECTED));
    }

    static void idle() {
        // A one-element array lets the lambda change the counter. The condition turns true only on
        // its 26th check, so the wait length depends on how often TestHost.await polls.
        int[] steps = {0};
        TestHost.await("a while", () -> ++steps[0] > 25);
    }

    void disconnect() {
        // Stops the connection through the service and polls the client's status until it reads
        // DISCONNECTED.
        PushService.performAction(app, "DISCONNECT");
        TestHost.await("disconnection", () -> RegistrationTest.status(client) == ConnectionStatus.DISCONNECTED);
    }

    @Test
    public void trackPublishesOnItsTopicWithTheInfluenceOfANotificationAction() throws Exception {
        connect();
        String id = client.getInstallationId();
        // This simulates the user dismissing the notification of message msg-1. The next tracked
        // event should carry that as a direct influence.
        new ChabokNotificationOpenedReceiver().onReceive(app, new Intent()
                .putExtra("CHABOK_DISMISS_NOTIFICATION", true).putExtra("messageId", "msg-1"));

        client.track("viewed", new JSONObject().put("page", "home"));
        JSONObject tracked = awaitPublished("app/myapp/track/viewed/" + id);
        assertEquals("home", tracked.getJSONObject("data").getString("page"));
        JSONObject influence = tracked.getJSONObject("influence");
        // Each published event is stamped with an id and createdAt, and the influence goes out
        // without an expire key.
        assertTrue(tracked.has("id") && tracked.has("createdAt") && !influence.has("expire"));
        assertEquals("msg-1", influence.getString("msgId"));
        assertEquals("DISMISSED", influence.getString("actionType"));
        assertTrue(influence.getBoolean("direct"));

        // Advancing the main looper by 13 hours lets the stored influence lapse, so the later
        // event is published without one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(13));
        client.track("later", null);
        assertFalse(awaitPublished("app/myapp/track/later/" + id).has("influence"));
        // A null or empty event name is refused at once with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> client.track(null, null));
        assertThrows(IllegalArgumentException.class, () -> client.track("", null));
    }

    @Test
    public void trackWhileDisconnectedIsSentByRequestAndPurged() throws Exception {
        connect();
        String id = client.getInstallationId();
        disconnect();

        // While disconnected, the event takes the request path. The server stores it with type 2
        // and the caller's JSON nested as data.data.
        client.track("offline", new JSONObject().put("n", 1));
        JSONObject sent = awaitEvent(id, "offline");
        assertEquals(2, sent.getInt("type"));
        assertEquals(1, sent.getJSONObject("data").getJSONObject("data").getInt("n"));
        // The store empties once the request has gone through.
        TestHost.await("purge", () -> !EventStorage.checkHasData());

        PushService.performAction(app, "START");
        TestHost.await("reconnection", () -> RegistrationTest.status(client) == ConnectionStatus.CONNECTED);
        // After reconnecting, the purged event must not also be published over MQTT.
        idle();
        assertTrue(published.stream().noneMatch(p -> p[0].contains("/track/offline/")));
    }

    @Test
    public void trackPurchaseCarriesTheRevenueAndSkipsInvalidOnes() throws Exception {
        connect();
        String topic = "app/myapp/track/purchase/" + client.getInstallationId();
        ChabokEvent purchase = new ChabokEvent(12.5, "USD");

        // A negative value and an empty currency are both dropped. Only the valid purchase is
        // published, with value, isRevenue true and currency in its data.
        client.trackPurchase("negative", new ChabokEvent(-1));
        client.trackPurchase("noCurrency", new ChabokEvent(3, ""));
        client.trackPurchase("purchase", purchase);
        JSONObject data = awaitPublished(topic).getJSONObject("data");
        assertEquals(12.5, data.getDouble("value"), 0);
        assertTrue(data.getBoolean("isRevenue"));
        assertEquals("USD", data.getString("currency"));
        assertTrue(published.stream().noneMatch(p -> p[0].contains("negative") || p[0].contains("noCurrency")));
    }

    @Test
    public void publishBackgroundIsSentByRequestNotPublished() throws Exception {
        connect();
        String id = client.getInstallationId();
        assertThrows(IllegalArgumentException.class, () -> client.publishBackground(null, new JSONObject()));
        assertThrows(IllegalArgumentException.class, () -> client.publishBackground("bg", null));

        // Even while connected, a background publish goes to the server by request. Nothing
        // appears on MQTT under /bg/ or as a clientEvent.
        client.publishBackground("bg", new JSONObject().put("k", "v"));
        JSONObject sent = awaitEvent(id, "bg");
        assertEquals("v", sent.getJSONObject("data").getJSONObject("data").getString("k"));
        TestHost.await("purge", () -> !EventStorage.checkHasData());
        assertTrue(published.stream().noneMatch(p -> p[0].contains("/bg/") || p[0].contains("clientEvent")));
    }

    @Test
    public void aDeepLinkWhileConnectedGoesAsClientEventAndIsPurgedOnDelivery() throws Exception {
        connect();
        String id = client.getInstallationId();

        // While connected, the link goes out as the first entry of a clientEvent's eventData,
        // holding the URL and a click timestamp but no dirty key.
        client.appWillOpenUrl(Uri.parse("myapp://offer/7"));
        JSONObject clientEvent = awaitPublished("app/myapp/event/clientEvent/" + id);
        JSONObject link = clientEvent.getJSONArray("eventData").getJSONObject(0);
        assertEquals("myapp://offer/7", link.getString("deepLinkUrl"));
        assertTrue(link.has("deepLinkClickTs") && !link.has("dirty"));
        // MQTT delivery alone removes it from storage, and the server gets no request for it.
        TestHost.await("purge on delivery", () -> !EventStorage.checkHasData());
        assertEquals(0, server.events(id).length());
    }

    @Test
    public void aDeepLinkOfANewLaunchWaitsForTheForeground() throws Exception {
        connect();
        String id = client.getInstallationId();
        // Resetting the host and calling init again acts as a fresh launch with no activity in the
        // foreground yet.
        TestHost.reset();
        client = AdpPushClient.init(app, TestApp.HandlerActivity.class, "myapp/123456789", TestHost.API_KEY, "user", "pass");

        // Null and blank URIs store nothing.
        client.appWillOpenUrl(null);
        client.appWillOpenUrl(Uri.parse(" "));
        assertFalse(EventStorage.checkHasData());
        // A real link is stored but held. After idling it is still in storage and has not reached
        // the server.
        client.appWillOpenUrl(Uri.parse("myapp://early"));
        idle();
        assertTrue(EventStorage.checkHasData());
        assertEquals(0, server.events(id).length());

        // Bringing an activity to the foreground releases the held link, which is published as a
        // clientEvent and then purged.
        Robolectric.buildActivity(TestApp.HandlerActivity.class).setup();
        JSONObject link = awaitPublished("app/myapp/event/clientEvent/" + id).getJSONArray("eventData").getJSONObject(0);
        assertEquals("myapp://early", link.getString("deepLinkUrl"));
        TestHost.await("purge", () -> !EventStorage.checkHasData());
    }

    @Test
    public void aFirstInstallGetsItsDeferredDeepLink() {
        List<Uri> got = new CopyOnWriteArrayList<>();
        client.setOnDeeplinkResponseListener(uri -> got.add(uri));
        // The link is queued on the server before this installation's first connect, so
        // registering returns it. The client passes it to the listener and also starts an
        // ACTION_VIEW activity in a new task.
        server.queueDeepLink("myapp://deferred/1");
        connect();
        TestHost.await("deferred deep link", () -> !got.isEmpty());

        assertEquals(Uri.parse("myapp://deferred/1"), got.get(0));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals("myapp://deferred/1", launched.getDataString());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void withoutAQueuedDeepLinkTheListenerIsNotCalled() {
        List<Uri> got = new CopyOnWriteArrayList<>();
        client.setOnDeeplinkResponseListener(uri -> got.add(uri));
        // With nothing queued, idling after the connect gives the listener no call at all.
        connect();
        idle();
        assertTrue(got.isEmpty());
    }

    @Test
    public void storageHandsOutEachItemOncePerMinuteAndPurgesWhatWasSent() throws Exception {
        // Right after storeData, the item is not yet in the CHK_EVENT_PAYLOADS preference.
        EventStorage.storeData(new JSONObject().put("n", 1));
        assertFalse(client.getSharedPreferences().getString("CHK_EVENT_PAYLOADS", "").contains("\"n\""));
        // getDirtyData hands out each item only once. The first call returns item 1, the second
        // returns only the newly stored item 2, and the third returns nothing.
        assertEquals(1, EventStorage.getDirtyData().length());
        EventStorage.storeData(new JSONObject().put("n", 2));
        assertEquals(2, EventStorage.getDirtyData().getJSONObject(0).getInt("n"));
        assertEquals(0, EventStorage.getDirtyData().length());

        // markAllClean makes both items available to hand out again.
        EventStorage.markAllClean();
        assertEquals(2, EventStorage.getDirtyData().length());
        // With 61 seconds gone since the hand-out, the first purge keeps both items and they are
        // handed out again. The purge right after that removes them and the preference key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        EventStorage.purgeSentData();
        assertTrue(EventStorage.checkHasData());
        assertEquals(2, EventStorage.getDirtyData().length());
        EventStorage.purgeSentData();
        assertFalse(EventStorage.checkHasData());
        assertNull(client.getSharedPreferences().getString("CHK_EVENT_PAYLOADS", null));
    }

    @Test
    public void dispatcherHoldsEventsWhileConnectingAndFallsBackOnConnectionErrors() throws Exception {
        connect();
        String id = client.getInstallationId();
        disconnect();
        EventBus bus = EventBus.getDefault();

        // While the bus reports CONNECTING, a tracked event is held and does not reach the server.
        bus.post(ConnectionStatus.CONNECTING);
        client.track("held", null);
        idle();
        assertEquals(0, server.events(id).length());
        // A CONNECTION_ERROR releases the held event through the request path.
        bus.post(EventStatus.CONNECTION_ERROR);
        awaitEvent(id, "held");
        TestHost.await("purge", () -> !EventStorage.checkHasData());
        // After that error, a new CONNECTING no longer holds events, and afterError goes straight
        // to the server.
        bus.post(ConnectionStatus.CONNECTING);
        client.track("afterError", null);
        awaitEvent(id, "afterError");
        TestHost.await("purge", () -> !EventStorage.checkHasData());

        // An item put straight into storage is sent when updateNotificationSettings runs.
        EventStorage.storeData(new JSONObject().put("data", new JSONObject().put("eventName", "viaUpdate")));
        client.updateNotificationSettings("default", "ding", true);
        awaitEvent(id, "viaUpdate");
        TestHost.await("purge", () -> !EventStorage.checkHasData());

        // A PublishDelivered report for an unknown id purges nothing. FailEventFallbackReq makes
        // the handed-out item available again.
        EventStorage.storeData(new JSONObject().put("n", 1));
        EventStorage.getDirtyData();
        bus.post(new CommunicateEvent(new JSONObject().put("id", "unknown"), EventStatus.PublishDelivered));
        assertTrue(EventStorage.checkHasData());
        bus.post(EventStatus.FailEventFallbackReq);
        assertEquals(1, EventStorage.getDirtyData().length());
    }
}
