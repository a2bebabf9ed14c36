/*
 * Drives the push client's device-side services under Robolectric: registration with and without
 * Play Services, the token reports the registration service gives to listeners, reading the
 * install referrer and its retry rule, location and geofence intents published as geo events over
 * MQTT, and the location parameter presets with the success counter. Before every test, setUp
 * starts the server with the API key and adds the Tokens listener to the client, so tokens.seen
 * collects each PushToken the client reports, in order. The work ends on other threads or in
 * queued services, so the tests poll with TestHost.await or idleUntil instead of asserting at
 * once.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;
import com.lorredex.push.location.LocationAccuracy;
import com.lorredex.push.location.LocationParams;
import com.lorredex.push.location.LocationService;
import com.lorredex.push.location.SuccessCounter;
import com.lorredex.push.server.PushServerStandIn;
import com.lorredex.push.service.RegistrationIntentService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

    /**
     * Records each PushToken given to onEvent in arrival order; the tests read seen by count, so
     * the first report is seen.get(0).
     */
    public static class Tokens {
        final List<PushToken> seen = new CopyOnWriteArrayList<>();

        public void onEvent(PushToken token) {
            seen.add(token);
        }
    }

    /**
     * Ignores both outcomes, for subscribe and unsubscribe calls whose effect is checked through
     * the GCM topics instead.
     */
    static final Callback<Object> NONE = new Callback<Object>() {
        public void onSuccess(Object value) {}

        public void onFailure(Throwable t) {}
    };

    final Application app = RuntimeEnvironment.getApplication();
    final Tokens tokens = new Tokens();
    PushServerStandIn server;
    AdpPushClient client;

    @Before
    public void setUp() {
        server = PushServerStandIn.start(TestHost.API_KEY);
        client = AdpPushClient.get().addListener(tokens);
    }

    @After
    public void tearDown() {
        // Clears any referrer a test set, so it cannot reach the next test's fetcher.
        InstallReferrerClient.setReferrerForTest(null);
    }

    /**
     * Registers a package under the Play Services package name with the shadow package manager;
     * without it, registration reports NOT_SUPPORTED:GCM, as the registration-service test shows.
     */
    void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    /**
     * The current instance-ID token for sender "123456789" in the GCM scope; checked exceptions
     * become IllegalStateException so the call can sit inside a lambda.
     */
    String token() {
        try {
            return InstanceID.getInstance(app).getToken("123456789", GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void withPlayServicesTheInstallationGetsTheGcmTokenAndPublicTopicsGetGcmTopics() throws Exception {
        installPlayServices();
        InstanceID.getInstance(app).deleteToken("123456789", GoogleCloudMessaging.INSTANCE_ID_SCOPE); // no topics yet
        // Brings up the handler activity; as the referrer test shows, a registration started with
        // no activity up waits.
        Robolectric.buildActivity(TestApp.HandlerActivity.class).setup();
        client.register("user1", new String[]{"news"});
        TestHost.await("saved installation", () -> !client.registering && server.installation(client.getInstallationId()) != null);

        String token = token();
        assertEquals(token, tokens.seen.get(0).getToken());
        JSONObject saved = server.installation(client.getInstallationId());
        // Joining both fields into one string makes a single assertion show both values when
        // either is wrong.
        assertEquals(token + " ALLOWED", saved.optString("deviceToken") + " " + saved.optString("tokenStatus"));
        assertFalse(client.shouldBeSticky());
        // the private "default" channel takes no topic slot
        TestHost.await("news topic", () -> GcmPubSub.topicsOf(token).equals(Set.of("/topics/news")));

        // Subscribing to the default channel adds its GCM topic; the private/inbox channel must
        // add none, since the later check expects exactly one topic.
        client.subscribe("default", NONE);
        client.subscribe("private/inbox", NONE);
        TestHost.await("default topic", () -> GcmPubSub.topicsOf(token).contains("/topics/chabok"));
        client.unsubscribe("news", NONE);
        TestHost.await("news topic gone", () -> GcmPubSub.topicsOf(token).equals(Set.of("/topics/chabok")));
    }

    /**
     * Resets TestHost and initialises the client again with the given app id and sender id;
     * tokens.seen is not cleared, so report counts keep growing across reinits.
     */
    void reinit(String appId, String senderId) {
        TestHost.reset();
        client = AdpPushClient.init(app, TestApp.HandlerActivity.class, appId, TestHost.API_KEY, "user", "pass", senderId)
                .addListener(tokens);
    }

    /**
     * Starts the registration service, waits for report number tokensAfter and returns its token,
     * status, error and error code joined by spaces; the count is cumulative, so the third run
     * waits for size 3 and reads index 2.
     */
    String runRegistration(int tokensAfter) {
        app.startService(new Intent(app, RegistrationIntentService.class));
        TestHost.await("token " + tokensAfter, () -> tokens.seen.size() == tokensAfter);
        PushToken t = tokens.seen.get(tokensAfter - 1);
        return t.getToken() + " " + t.getTokenStatus() + " " + t.getTokenErr() + " " + t.getTokenErrCode();
    }

    @Test
    public void theRegistrationServiceTellsWhyThereIsNoTokenAndDeletesItOnUnregister() {
        // Each step removes the previous failure: no sender id, then a sender id without Play
        // Services, then a sender id the instance ID turns down, then the one token() uses.
        reinit("myapp", null);
        assertEquals("--- SENDER_ID_NOT_EXIST null 0", runRegistration(1));

        reinit("myapp", "abc");
        // Without Play Services the client asks to be sticky, unlike the Play Services case in the
        // first test.
        assertTrue(client.shouldBeSticky());
        assertEquals("--- NOT_SUPPORTED:GCM null 0", runRegistration(2));

        installPlayServices();
        reinit("myapp", "abc");
        assertEquals("--- ERR INVALID_SENDER 201", runRegistration(3));

        reinit("myapp", "123456789");
        String token = token();
        // The unregister extra makes the service delete the token, so token() then returns a new
        // one; no PushToken report follows, as the count stays at 3.
        app.startService(new Intent(app, RegistrationIntentService.class).putExtra("unregister", true));
        TestHost.await("token deleted", () -> !token.equals(token()));
        assertEquals(3, tokens.seen.size());
    }

    /**
     * Puts the referrer text and the two timestamps, in seconds, under the bundle keys
     * ReferrerDetails is built from.
     */
    static ReferrerDetails referrer(String referrer, long clickTs, long beginTs) {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", clickTs);
        details.putLong("install_begin_timestamp_seconds", beginTs);
        return new ReferrerDetails(details);
    }

    @Test
    public void registrationReadsTheInstallReferrerAndTheInstallationCarriesIt() throws Exception {
        InstallReferrerClient.setReferrerForTest(referrer("utm_source=news", 1700000000L, 1700000100L));
        client.register("user1"); // in the background: the registration waits
        TestHost.await("referrer", client::hasInstallReferrerData);
        String stored = client.getSharedPreferences().getString("CHK_INSTALL_REFERRER", null);
        // The preference must not hold the referrer text as it came; a null value also passes.
        assertNotEquals("utm_source=news", stored);

        Robolectric.buildActivity(TestApp.HandlerActivity.class).setup();
        TestHost.await("saved installation", () -> !client.registering && server.installation(client.getInstallationId()) != null);
        JSONObject saved = server.installation(client.getInstallationId());
        assertEquals("utm_source=news 1700000000 1700000100",
                saved.getString("referrer") + " " + saved.getLong("refClickTs") + " " + saved.getLong("refBeginTs"));
    }

    /**
     * Reads the fetcher's private retryCount by reflection, turning reflection failures into
     * IllegalStateException.
     */
    static int retries(InstallReferrerFetcher fetcher) {
        try {
            Field retryCount = InstallReferrerFetcher.class.getDeclaredField("retryCount");
            retryCount.setAccessible(true);
            return retryCount.getInt(fetcher);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void theReferrerFetcherRetriesOnTheCodesItNamesAtMostTwice() {
        List<String> read = new CopyOnWriteArrayList<>();
        InstallReferrerListener listener = (referrer, clickTs, beginTs) -> read.add(referrer + clickTs + beginTs);
        // unavailable at first (code 1): the retry 3 s later finds it
        InstallReferrerFetcher fetcher = new InstallReferrerFetcher(app, listener);
        TestHost.await("first retry", () -> retries(fetcher) == 1);
        // The referrer is set only after the first retry is counted, so the retry is what reads
        // it.
        InstallReferrerClient.setReferrerForTest(referrer("late", 1, 2));
        TestHost.await("referrer on retry", () -> read.contains("late12"));

        // disconnected (-1), unavailable (1), developer error (3) and a lost service retry, at most twice;
        // unsupported (2) and unknown codes do not
        String retried = "";
        // For each code the fetcher gets a null context; setup, then a disconnect, then setup
        // again. For -1 the counts run 1, 2, 2 and give "22", the cap holding on the third call;
        // for 2 only the disconnect counts, giving "11".
        for (int code : new int[]{-1, 1, 3, 2, 42}) {
            InstallReferrerFetcher again = new InstallReferrerFetcher(null, listener);
            again.onInstallReferrerSetupFinished(code);
            again.onInstallReferrerServiceDisconnected();
            retried += retries(again);
            again.onInstallReferrerSetupFinished(code);
            retried += retries(again) + " ";
        }
        assertEquals("22 22 22 11 11 ", retried);
        // Only the "late12" read happened; none of the five fetchers in the loop delivered a
        // referrer.
        assertEquals(1, read.size());
    }

    /** Runs the main looper only, leaving started services queued. */
    static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times, 20 ms apart (about 10 s), running the main looper's queued
        // tasks each round, and fails with a message naming what it waited for.
        for (int step = 0; !condition.getAsBoolean(); step++) {
            assertTrue("timed out waiting for " + what, step < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Only latitude is set; longitude stays 0.
     */
    static Location location(double lat) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        return location;
    }

    /**
     * The ids go into an ArrayList because putStringArrayListExtra takes only that type.
     */
    static Intent geofence(int transition, String... ids) {
        return new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Arrays.asList(ids)));
    }

    @Test
    public void locationUpdatesAndGeofenceTransitionsArePublishedAsGeoEvents() throws Exception {
        RegistrationTest.registerAndConnect(client, "user1");
        List<JSONObject> geo = new CopyOnWriteArrayList<>();
        // A second MQTT client subscribes at QoS 1 to this installation's geo topic and keeps each
        // payload as JSON.
        MqttClient broker = new MqttClient("ssl://127.0.0.1:4443", "geo-reader", new MemoryPersistence());
        broker.connect();
        broker.subscribe("app/myapp/event/geo/" + client.getInstallationId(), 1,
                (topic, message) -> geo.add(new JSONObject(new String(message.getPayload()))));
        // Clears started services so the later check sees only those started while the intents are
        // handled.
        shadowOf(app).clearStartedServices();

        var service = Robolectric.buildService(LocationService.class).create();
        // Of five intents, three should give events: the location result gives one event for 35.7
        // and none for 1, the enter gives one at its triggering location, the exit one with no
        // location, while the dwell and the error code give none.
        Intent[] intents = {new Intent().putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS,
                        new ArrayList<>(Arrays.asList(location(1), location(35.7)))),
                geofence(1, "home", "work").putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location(35.8)),
                geofence(4, "home"), // dwelling: not reported
                geofence(2, "work"),
                new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000)};
        for (int i = 0; i < intents.length; i++) {
            // Each intent gets its own start id, 1 to 5.
            service.withIntent(intents[i]).startCommand(0, i + 1);
        }
        idleUntil("error", () -> ShadowLog.getLogsForTag("LocationService").stream().anyMatch(l -> l.msg.endsWith("errorCode: 1000")));
        idleUntil("three geo events", () -> geo.size() == 3);
        Thread.sleep(200); // and no more
        List<String> seen = new ArrayList<>();
        for (JSONObject event : geo) {
            // Missing fields print as their defaults: a location event has no transition or
            // geofences, so "35.7" + " " + "" + null gives "35.7 null", and the exit has no lat,
            // so optDouble gives NaN.
            seen.add(event.optDouble("lat") + " " + event.optString("transition") + event.optJSONArray("geofences"));
        }
        assertTrue(seen.toString(), seen.size() == 3 && seen.containsAll(Arrays.asList("35.7 null", "35.8 enter[\"home\",\"work\"]", "NaN exit[\"work\"]")));
        // Handling the events must also have started PushService with the START action.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> "START".equals(i.getAction())
                && i.getComponent().getClassName().equals(PushService.class.getName())));
        broker.disconnect();
    }

    /**
     * Calls back at once, with a Status of the given code, as soon as a callback is set.
     */
    static PendingResult<Status> result(int statusCode) {
        return new PendingResult<Status>() {
            @Override
            public void setResultCallback(ResultCallback<? super Status> callback) {
                callback.onResult(new Status(statusCode));
            }
        };
    }

    @Test
    public void locationParamsPresetsAndTheSuccessCounter() {
        // The builder's defaults equal BEST_EFFORT, and high accuracy with zero distance and a 500
        // interval equal NAVIGATION.
        assertEquals(LocationParams.BEST_EFFORT, new LocationParams.Builder().build());
        assertEquals(LocationParams.NAVIGATION, new LocationParams.Builder().setAccuracy(LocationAccuracy.HIGH).setDistance(0f).setInterval(500).build());
        assertNotEquals(LocationParams.LAZY, new LocationParams.Builder().setAccuracy(LocationAccuracy.LOW).setDistance(500f).build());

        List<Integer> calls = new ArrayList<>();
        int[] fired = {0};
        SuccessCounter counter = new SuccessCounter(2, () -> fired[0]++);
        // Status 0 counts as a success: with a target of 2 the action fires once, on the second
        // success, and the third success does not fire it again; the 8 in between neither fires it
        // nor stops it.
        for (int code : new int[]{0, 8, 0, 0}) {
            counter.check(result(code));
            calls.add(fired[0]);
        }
        assertEquals(Arrays.asList(0, 0, 1, 1), calls);
    }
}
