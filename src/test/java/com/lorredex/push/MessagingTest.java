/*
 * Tests MQTT messaging end to end. A single static broker subscriber listens on every topic below
 * app/myapp and records "topic payload" strings in heard, while a Recorder on the client's bus
 * collects connection states, messages, events and delivery reports. Tests connect, publish from
 * the client or inject messages through the broker, then poll with TestHost.await until the
 * expected record appears. Results keeps, in order, what Callback-based calls reported. Alarm
 * helpers find the service's scheduled PendingIntents by action and deliver them to PushService by
 * hand, and newProcess and restart rebuild the client the way a new process would.
 */
package com.lorredex.push;

import static com.lorredex.push.ConnectionStatus.*;
import static com.lorredex.push.RegistrationTest.status;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.os.*;
import android.util.Log;

import com.lorredex.push.server.PushServerStandIn;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Adds incoming messages and delivery reports to the registration recorder's event list.
     */
    public static class Recorder extends RegistrationTest.Recorder {
        public void onEvent(ChabokMessage m) {
            events.add(m);
        }

        public void onEvent(CommunicateEvent e) {
            // Each report is kept as a status and message-id pair, so a test can wait for the
            // outcome of one particular message.
            events.add(Map.entry(e.status, e.data.optString("id")));
        }
    }

    /** What the callbacks got: values, or failures' messages. */
    static class Results extends CopyOnWriteArrayList<Object> implements Callback<Object> {
        public void onSuccess(Object v) {
            add(v);
        }

        public void onFailure(Throwable t) {
            add(t.getMessage());
        }
    }

    /**
     * Works like Runnable but may throw, so awaitPosted can take broker calls that throw checked
     * exceptions.
     */
    interface Step {
        void run() throws Exception;
    }

    /**
     * TOPIC is user1's default channel topic, on which the broker injects incoming messages.
     */
    static final String URL = "ssl://127.0.0.1:4443", TOPIC = "app/myapp/user/user1/default";
    final Application app = RuntimeEnvironment.getApplication();
    final Recorder recorder = new Recorder();
    final Results r = new Results();
    static final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * JUnit builds a new instance per test, so each test gets its own server and recorder.
     * addListener returns the client, which attaches the recorder in the same expression.
     */
    PushServerStandIn server = PushServerStandIn.start(TestHost.API_KEY);
    AdpPushClient client = AdpPushClient.get().addListener(recorder);
    /** The server, connected once: the broker copes badly with subscribers that come and go. */
    static MqttClient broker;

    public MessagingTest() throws Exception {
        // heard is cleared for every test, but the subscriber connects only once. In app/myapp/+/#
        // the + matches one level, so every topic with at least one level below app/myapp is
        // heard.
        heard.clear();
        if (broker == null) {
            broker = new MqttClient(URL, "server-" + UUID.randomUUID(), new MemoryPersistence());
            broker.connect();
            broker.subscribe("app/myapp/+/#", (t, m) -> heard.add(t + " " + new String(m.getPayload())));
        }
    }

    /** Registers, and waits until the connect is done and the topics subscribed. */
    void connect() {
        RegistrationTest.registerAndConnect(client, "user1");
        // subscriptionDirty reads as true while absent, so the wait ends only after the client has
        // written it false and is no longer connecting.
        TestHost.await("subscribed", () -> !client.getSharedPreferences().getBoolean("subscriptionDirty", true)
                && !PushServiceManager.instanceClient.isConnecting());
    }

    /**
     * Waits for at least as many callback results as expected, then requires exactly that list in
     * that order and clears it. An extra result that arrives in time also fails the comparison.
     */
    void awaitResults(Object... expected) {
        TestHost.await("callbacks", () -> r.size() >= expected.length);
        assertEquals(List.of(expected), r);
        r.clear();
    }

    JSONObject heardOn(String topic, String part) throws Exception {
        String[] h = new String[1];
        // The lambda stores each candidate in h[0], and anyMatch stops at the match, so h[0] holds
        // it. The payload starts after the topic and one space: for "t {..}" the substring from
        // t.length()+1 is "{..}".
        TestHost.await(topic, () -> heard.stream().anyMatch(s -> (h[0] = s).startsWith(topic + " {") && s.contains(part)));
        return new JSONObject(h[0].substring(topic.length() + 1));
    }

    void send(String topic, String... messages) throws Exception {
        for (String m : messages) {
            // Each message is sent at QoS 1 and not retained, so it reaches only the subscribers
            // connected now.
            broker.publish(topic, m.getBytes(), 1, false);
        }
    }

    /**
     * The extra text is spliced in just before the closing brace, so it must begin with a comma.
     * m("i2","x",",\"expireAt\":1") gives {"id":"i2","body":"x","expireAt":1}.
     */
    static String m(String id, String body, String more) {
        return "{\"id\":\"" + id + "\",\"body\":\"" + body + "\"" + more + "}";
    }

    void awaitPosted(Step step, Object... expected) throws Exception {
        // Only events recorded after the step count. All expected ones must appear, in any order
        // and among others.
        int from = recorder.events.size();
        step.run();
        TestHost.await(Arrays.toString(expected),
                () -> recorder.events.subList(from, recorder.events.size()).containsAll(List.of(expected)));
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent holds an intent with that action, or
     * null when none is scheduled.
     */
    ScheduledAlarm alarm(String action) {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(a -> action.equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().orElse(null);
    }

    /** The host delivers the alarm's intent. */
    void fire(String action) {
        Intent intent = shadowOf(alarm(action).operation).getSavedIntent();
        // The alarm must target PushService. Starting it and running started services delivers it
        // without waiting for the trigger time.
        assertEquals(PushService.class.getName(), intent.getComponent().getClassName());
        app.startService(intent);
        TestHost.runStartedServices();
    }

    @Test
    public void publishesReachTheBrokerOnceConnectedAndFailedOnesOnTheNextConnect() throws Exception {
        // This publish is made before any connection and is still sent once the client connects.
        client.publish("news", "early", r);
        connect();
        client.publish("user2", "news", "hi", r);
        PushMessage message = new PushMessage();
        message.setId("own-1");
        message.setUser("*");
        message.setChannel("news");
        client.publish(message, r);
        // The early publish goes on the public channel topic, and its payload parses as a message
        // with channel news and user *.
        PushMessage got = PushMessage.fromJson(heardOn("app/myapp/publish/public/news", "early").toString(), null);
        assertEquals("news *", got.getChannel() + " " + got.getUser());
        heardOn("app/myapp/publish/user2/news", "\"hi\"");
        awaitResults(true, true, true);
        TestHost.await("report", () -> recorder.events.contains(Map.entry(EventStatus.PublishDelivered, "own-1")));

        client.publish("bad+", "refused", r);    // MQTT takes no wildcard in a topic to publish on
        TestHost.await("failure", () -> r.size() == 1);
        SharedPreferences prefs = client.getSharedPreferences();
        // The failed publish is cached as its topic, then "_:_", then its JSON.
        String kept = prefs.getStringSet("offlineCache", null).iterator().next();
        assertTrue(kept, kept.startsWith("app/myapp/publish/public/bad+_:_{"));
        // as if it had failed on a topic the broker takes
        prefs.edit().putStringSet("offlineCache", Set.of(kept.replace("bad+", "later"), kept)).commit();
        // The restart retries every cached entry, and the copy on the later topic reaches the
        // broker.
        PushService.performAction(app, "RESTART");
        heardOn("app/myapp/publish/public/later", "refused");
        // one that fails again on that connect is kept for the next
        TestHost.await("kept again", () -> Set.of(kept).equals(prefs.getStringSet("offlineCache", null)));
    }

    @Test
    public void misuseAndCallsWhileDisconnectedFail() {
        assertEquals(DISCONNECTED, status(client));   // PushService does not run yet
        // A slash in the channel, or in the channel or user, is refused with a message.
        // Unsubscribing while disconnected fails with Not Connected, and results come back in call
        // order.
        client.publish("a/b", "x", r);
        client.publish("u/1", "news", "x", r);
        client.unsubscribe("news", r);
        client.unsubscribeEvent("ping", r);
        awaitResults("Channel should not contain slashes", "Channel or user should not contain slashes",
                "Not Connected", "Not Connected");
    }

    @Test
    public void subscriptionsFollowTheChannelNamesOnTheBrokerAndTheInstallation() throws Exception {
        connect();
        String id = client.getInstallationId();
        // A plain channel is kept as public/<name> and a private/ one by its bare name, alongside
        // default, and the server's installation lists the public one.
        client.subscribe("news", r);
        client.subscribe("private/mine", r);
        // subscribe reports the string "true", whereas unsubscribe reports the boolean true.
        awaitResults("true", "true");
        assertEquals(Set.of("default", "public/news", "mine"), client.getSharedPreferences().getStringSet("topics", null));
        TestHost.await("installation", () -> server.installation(id).toString().contains("public\\/news"));
        awaitPosted(() -> send("app/myapp/user/public/news", m("s1", "news", "")), "news");
        awaitPosted(() -> send("app/myapp/user/user1/mine", m("s2", "mine", "")), "mine");

        client.unsubscribe("news", r);
        awaitResults(true);
        assertEquals(Set.of("default", "mine"), client.getSharedPreferences().getStringSet("topics", null));
        TestHost.await("installation", () -> !server.installation(id).toString().contains("public\\/news"));
        // After unsubscribing, nothing on the old topic is delivered. The fence sent afterwards on
        // the default topic shows that the earlier message had time to arrive.
        send("app/myapp/user/public/news", m("s3", "unheard", ""));
        awaitPosted(() -> send(TOPIC, m("s4", "fence", "")), "fence");
        assertFalse(recorder.events.contains("unheard"));
    }

    @Test
    public void eventsArePublishedOnTheEventTopicsAndSubscribedForAnyInstallation() throws Exception {
        connect();
        String id = client.getInstallationId();
        // The ping subscription covers every installation, so the client receives its own ping
        // back as an EventMessage. Events go on event/<name>/<installationId> with id and
        // createdAt, and ping's values sit under data.
        client.subscribeEvent("ping", r);
        awaitResults("true");
        client.publishEvent("ping", new JSONObject().put("n", 1));
        client.publishEvent("geo", new JSONObject().put("lat", 35));
        JSONObject ping = heardOn("app/myapp/event/ping/" + id, "createdAt");
        JSONObject geo = heardOn("app/myapp/event/geo/" + id, "createdAt");
        assertTrue(ping.getJSONObject("data").getInt("n") == 1 && ping.has("id") && geo.has("id") && geo.getInt("lat") == 35);
        TestHost.await("own event", () -> recorder.events.toString().contains("EventMessage"));
        EventMessage event = (EventMessage) recorder.events.stream().filter(e -> e instanceof EventMessage).findFirst().get();
        assertEquals("ping " + id + " " + ping, event.getName() + " " + event.getInstallationId() + " " + event.getData());
        client.unsubscribeEvent("ping", r);
        awaitResults("true");
    }

    @Test
    public void incomingMessagesAreBroadcastNotifiedAndFiltered() throws Exception {
        // The delivery topic is enabled before connecting, so the report d1 sent on the delivery
        // topic reaches the recorder as a DeliveryMessage.
        client.enableDeliveryTopic();
        connect();
        String note = m("i1", "note", ",\"notify\":true");
        // A repeated id, a past expireAt and the i3 body are all dropped, so only note and, later,
        // last reach the listener.
        send(TOPIC, note, m("i1", "duplicate", ""), m("i2", "expired", ",\"expireAt\":1"), m("i3", "BIBB mock", ""));
        send("app/myapp/delivery/user1/i1", "{\"id\":\"d1\"}");
        send(TOPIC, m("i4", "last", ",\"expireAt\":" + Long.MAX_VALUE));
        TestHost.await("last", () -> recorder.events.toString().contains("DeliveryMessage") && recorder.events.contains("last"));
        assertEquals(List.of("note", "last"), recorder.events.stream().filter(e -> e instanceof String).toList());
        // The first message is also broadcast with its topic given as user/channel and its raw
        // JSON. Only the notify message leads to a notification.
        Intent b = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> AdpPushClient.PUSH_MSG_RECEIVED_INTENT.equals(i.getAction())).findFirst().get();
        assertEquals("user1/default " + note,
                b.getStringExtra(AdpPushClient.PUSH_MSG_RECEIVED_TOPIC) + " " + b.getStringExtra(AdpPushClient.PUSH_MSG_RECEIVED_MSG));
        var nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        TestHost.await("notification", () -> nm.getAllNotifications().size() == 1);
    }

    @Test
    public void commandsSetTheKeepAliveOfTheAlarmAndEchoText() throws Exception {
        connect();
        // Commands go in data.chabokCmd. A non-numeric keep-alive is logged as a
        // NumberFormatException, "set-ka-data 60" sets the mobile-data interval, and the third
        // command makes the client publish hello7 on user7's default topic.
        String cmd = ",\"data\":{\"chabokCmd\":\"";
        send(TOPIC, m("c0", "", cmd + "set-ka-wifi x\"}"), m("c1", "", cmd + "set-ka-data 60\"}"), m("c2", "", cmd + "johndoe user7 hello7\"}"));
        assertEquals("hello7", heardOn("app/myapp/publish/user7/default", "hello7").getString("body"));
        assertTrue(ShadowLog.getLogsForTag(PushServiceManager.LOG_TAG).stream()
                .anyMatch(l -> l.type == Log.ERROR && l.throwable instanceof NumberFormatException));
        TestHost.await("echo delivered", () -> recorder.events.toString().contains("PublishDelivered"));
        // on mobile data, the due keep-alive alarm sends one and schedules the next after the new interval
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        fire("KEEP_ALIVE");
        // Expects the next trigger 60000 ms after the alarm fires, so the 60 is read as seconds.
        TestHost.await("next keep-alive", () -> alarm("KEEP_ALIVE").getTriggerAtMs() == SystemClock.elapsedRealtime() + 60000);
    }

    /** The process starts again, as TestApp.onCreate starts it. */
    void newProcess() {
        TestHost.reset();
        // An empty buffer of 200 replaces the static seen-id cache, so any duplicate caught after
        // this must come from stored state.
        PushServiceManager.seenMessageIds = new RingBuffer<>(200);
        client = AdpPushClient.init(app, TestApp.HandlerActivity.class, "myapp/123456789", TestHost.API_KEY, "user", "pass")
                .addListener(recorder);
    }

    /** The host starts the process and its sticky service again, without any activity. */
    void restart() {
        newProcess();
        app.startService(new Intent(app, PushService.class));
        TestHost.await("reconnection", () -> status(client) == CONNECTED);
    }

    @Test
    public void seenIdsAndInAppMessagesOutliveARestart() throws Exception {
        connect();
        awaitPosted(() -> send(TOPIC, m("r1", "first", "")), "first");
        restart();
        // After the restart, r1 is still known and dropped, and the in-app message is not posted
        // while this process runs. The fence shows both messages had arrived.
        awaitPosted(() -> send(TOPIC, m("r1", "again", ""), m("r2", "in-app", ",\"inApp\":true"), m("r3", "fence", "")), "fence");
        assertFalse(recorder.events.contains("again") || recorder.events.contains("in-app"));
        // The next restart delivers the held in-app message.
        restart();
        assertTrue(recorder.events.contains("in-app"));
    }

    @Test
    public void serviceActionsAndLostOrRefusedConnectionsReconnect() throws Exception {
        connect();
        assertTrue(PushServiceManager.isRunning(app));
        // Disconnecting through the service also removes the keep-alive alarm.
        awaitPosted(() -> PushService.performAction(app, "DISCONNECT"), DISCONNECTED);
        assertEquals(DISCONNECTED, status(client));
        assertNull(alarm("KEEP_ALIVE"));
        awaitPosted(() -> PushService.performAction(app, "START"), CONNECTED);
        // RESTART runs a full disconnect, connecting, connected cycle.
        awaitPosted(() -> PushService.performAction(app, "RESTART"), DISCONNECTED, CONNECTING, CONNECTED);
        // a connection under the client's id makes the broker drop the client's one
        MqttClient other = new MqttClient(URL, "myapp/user1/" + client.getInstallationId(), new MemoryPersistence());
        awaitPosted(other::connect, DISCONNECTED, CONNECTING, CONNECTED);
        TestHost.await("the client taking its session back", () -> !other.isConnected());
        other.close();

        client.getSharedPreferences().edit().putString("port", ":4444").commit();   // nothing listens there
        awaitPosted(() -> PushService.performAction(app, "RESTART"), EventStatus.CONNECTION_ERROR);
        // The reconnect delay doubles from 4 s to 64 s, then jumps to 120 s, then starts again at
        // 4 s. Each alarm is checked against the shadow wall clock after the failed attempt has
        // settled.
        for (long delay : new long[]{4000, 8000, 16000, 32000, 64000, 120000, 4000}) {
            TestHost.await("reconnect in " + delay, () -> !PushServiceManager.instanceClient.isConnecting() && alarm("RECONNECT")
                    .getTriggerAtMs() == ShadowSystem.currentTimeMillis() + delay);
            awaitPosted(() -> fire("RECONNECT"), CONNECTING, EventStatus.CONNECTION_ERROR);
        }
        client.getSharedPreferences().edit().putString("port", ":4443").commit();
        // On the right port the next attempt connects, and no reconnect alarm is left.
        awaitPosted(() -> fire("RECONNECT"), CONNECTED);
        assertNull(alarm("RECONNECT"));
    }

    @Test
    public void longInTheBackgroundTheServiceCleansUp() throws Exception {
        PackageInfo gms = new PackageInfo();   // with Play services the service is not sticky
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        newProcess();
        var activity = Robolectric.buildActivity(TestApp.HandlerActivity.class).setup();
        client.register("user1");
        TestHost.await("connection", () -> status(client) == CONNECTED && !PushServiceManager.instanceClient.isConnecting());
        // Stopping the only activity and waiting BACKGROUND_DELAY schedules
        // BackgroundTimeExceeded. Firing it disconnects, drops the keep-alive alarm and stops
        // PushService.
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ForegroundManager.BACKGROUND_DELAY));
        awaitPosted(() -> fire("BackgroundTimeExceeded"), DISCONNECTED);
        assertNull(alarm("KEEP_ALIVE"));
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
