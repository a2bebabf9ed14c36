/*
 * Checks the client's per-user calls against a local push server: user attributes, counters, tags,
 * verification codes and notification settings. Result gathers one callback's answer or failure
 * and can wait for either. register waits only for the registration, not a connection, and returns
 * the installation id the server is queried by. Calls made before registering are checked for
 * being held, kept locally or refused. The last test restarts the client to see saved notification
 * settings shape the notifications it builds.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.lorredex.push.server.PushServerStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

    /** What a callback got: its answer or its failure. */
    static class Result implements Callback<Object> {
        /**
         * Volatile, so a value set by a callback on another thread is seen by the test thread
         * polling in await.
         */
        volatile Object value;
        volatile Throwable failure;

        @Override
        public void onSuccess(Object value) {
            this.value = value;
        }

        @Override
        public void onFailure(Throwable t) {
            failure = t;
        }

        /**
         * Stops at the first answer or failure and returns this for chaining. A success with a
         * null value never ends the wait, which then fails after 1000 steps.
         */
        Result await(String what) {
            TestHost.await(what, () -> value != null || failure != null);
            return this;
        }
    }

    PushServerStandIn server;
    AdpPushClient client;

    @Before
    public void setUp() {
        server = PushServerStandIn.start(TestHost.API_KEY);
        client = AdpPushClient.get();
    }

    String register(String userId) {
        Robolectric.buildActivity(TestApp.HandlerActivity.class).setup();
        client.register(userId);
        TestHost.await("registration", () -> client.getInstallationId() != null && !client.registering);
        return client.getInstallationId();
    }

    /**
     * Keys and values alternate: map("plan", "silver", "age", 30) gives {plan=silver, age=30}. An
     * odd count runs past the array, and a non-String key fails the cast.
     */
    static HashMap<String, Object> map(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void userAttributesAreStoredEncryptedAndSentOnceRegistered() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> client.setUserAttributes(null));
        // Set before registering; getUserAttributes reads the same map back.
        client.setUserInfo(map("plan", "gold"));
        assertEquals(map("plan", "gold"), client.getUserAttributes());
        // The saved preference never holds the value in plain text.
        assertFalse(client.getSharedPreferences().getString("CHK_USER_INFO", "").contains("gold"));

        String id = register("user1");
        // Read with no wait, because the held attributes reach the server with the registration
        // itself.
        assertEquals("gold", server.userInfo(id).getString("plan"));

        client.setUserAttributes(map("plan", "silver", "age", 30));
        // Later changes go out on their own, so the server is polled. optString gives an empty
        // string until plan exists.
        TestHost.await("attributes", () -> "silver".equals(server.userInfo(id).optString("plan")));
        assertEquals(30, server.userInfo(id).getInt("age"));
        assertEquals(map("plan", "silver", "age", 30), client.getUserInfo());
    }

    @Test
    public void incrementsWaitForTheInstallationToBeSentAndThenAddUpOnTheServer() throws Exception {
        // Each overload refuses a null key, list or map.
        assertThrows(IllegalArgumentException.class, () -> client.incrementUserAttribute((String) null));
        assertThrows(IllegalArgumentException.class, () -> client.incrementUserAttribute(null, 2));
        assertThrows(IllegalArgumentException.class, () -> client.incrementUserAttribute((ArrayList<String>) null));
        assertThrows(IllegalArgumentException.class, () -> client.incrementUserAttribute((HashMap<String, Double>) null));

        client.incrementUserAttribute("visits");
        client.incrementUserAttribute("score", 2.5);
        String id = register("user1");
        // the increments wait for InstallationSuccessfullySent: the next installation update
        client.updateNotificationSettings("news", null, true);
        // optDouble falls back to 0, so a missing counter just keeps the wait going.
        TestHost.await("increments after the installation update", () -> server.userInfo(id).optDouble("score", 0) == 2.5
                && server.userInfo(id).optDouble("visits", 0) == 1);

        // Worked totals: the list adds one to each name (visits 1+1=2, likes 0+1=1), and the map
        // adds its amount (score 2.5+1.5=4).
        client.incrementUserAttribute(new ArrayList<>(Arrays.asList("visits", "likes")));
        HashMap<String, Double> more = new HashMap<>();
        more.put("score", 1.5);
        client.incrementUserAttribute(more);
        TestHost.await("increments", () -> server.userInfo(id).optDouble("score", 0) == 4
                && server.userInfo(id).optDouble("visits", 0) == 2 && server.userInfo(id).optDouble("likes", 0) == 1);
    }

    @Test
    public void tagsAreAddedAndRemovedOnTheInstallation() throws Exception {
        Result early = new Result();
        // Before registering, the tag call fails at once, so the failure is read with no wait.
        client.addTag("vip", early);
        assertNotNull(early.failure);

        String id = register("user1");
        Result added = new Result();
        client.addTag(new String[]{"vip", "beta", "news"}, added);
        assertEquals(3, ((JSONObject) added.await("addTags").value).getJSONArray("tags").length());
        Result removed = new Result();
        client.removeTag("beta", removed);
        // Removal keeps the order of the remaining tags: [vip, news].
        assertEquals(new JSONArray(Arrays.asList("vip", "news")).toString(),
                ((JSONObject) removed.await("removeTag").value).getJSONArray("tags").toString());
        client.removeTag(new String[]{"news"}, new Result());
        client.addTag("gold", new Result());
        // The two calls are not awaited one by one. The server's list ends as [vip, gold], with
        // gold added at the end.
        TestHost.await("tags", () -> server.tags(id).toString().equals("[\"vip\",\"gold\"]"));

        Result[] empty = {new Result(), new Result(), new Result(), new Result()};
        // An empty or null tag fails each call at once. This includes the array that also holds a
        // valid ok, which is not added either, as the count of 2 below shows.
        client.addTag("", empty[0]);
        client.addTag(new String[]{"ok", ""}, empty[1]);
        client.removeTag("", empty[2]);
        client.removeTag(new String[]{null}, empty[3]);
        for (Result result : empty) {
            assertNotNull(result.failure);
        }
        assertEquals(2, server.tags(id).length());
    }

    @Test
    public void aRequestedCodeVerifiesAndAnotherDoesNot() {
        Result requested = new Result();
        client.requestVerificationCode("user7", "sms", requested);
        // The channel overload (here sms) and the plain one below each make the server hold a code
        // for that user.
        assertNull(requested.await("requestCode").failure);
        assertNotNull(server.codeFor("user7"));

        Result plain = new Result();
        client.requestVerificationCode("user8", plain);
        assertNull(plain.await("requestCode").failure);
        String code = server.codeFor("user8");
        assertNotNull(code);

        Result wrong = new Result();
        // A wrong code fails, while the code the server holds answers with verified set to true.
        client.verifyUserCode("user8", "wrong", wrong);
        assertNotNull(wrong.await("wrong code").failure);
        Result right = new Result();
        client.verifyUserCode("user8", code, right);
        assertTrue(right.await("kept code").value.toString().contains("\"verified\":true"));
    }

    @Test
    public void notificationSettingsAreSentStoredAndAppliedToTheirChannel() throws Exception {
        String id = register("user1");
        client.updateNotificationSettings("news", "ding.mp3", true);
        client.updateNotificationSettings("quiet", "ding", false);
        // quiet is sent second, so waiting until it is present covers both updates. optJSONObject
        // is null until any settings arrive.
        TestHost.await("settings", () -> server.installation(id).optJSONObject("notificationSettings") != null
                && server.installation(id).optJSONObject("notificationSettings").has("quiet"));
        JSONObject sent = server.installation(id).getJSONObject("notificationSettings");
        assertEquals("ding.mp3", sent.getJSONObject("news").getString("sound"));
        // The alert flag arrives as the string false.
        assertEquals("false", sent.getJSONObject("quiet").getString("alert"));

        // the app starts again: the settings are read back from the preferences
        Application app = RuntimeEnvironment.getApplication();
        // Restarts the app: the singletons are dropped and init runs again, while the saved
        // preferences stay.
        TestHost.reset();
        AdpPushClient.init(app, TestApp.HandlerActivity.class, "myapp/123456789", TestHost.API_KEY, "user", "pass");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Sets the default notification tone, which the channel with no settings is expected to
        // use.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION, tone);
        for (String channel : new String[]{"news", "quiet", "other"}) {
            // collapse_key carries the channel name and deviceId the installation id; the message
            // text tells the notifications apart.
            Intent gcm = new Intent(app, GcmMessageHandler.class).putExtra("message", "to " + channel)
                    .putExtra("messageId", "m-" + channel).putExtra("collapse_key", channel)
                    .putExtra("deviceId", id).putExtra("fromChabok", "true");
            // startService only queues the intent. TestHost.await then creates GcmMessageHandler
            // and delivers each intent.
            app.startService(gcm);
        }
        TestHost.await("notifications", () -> shadowOf(manager).getAllNotifications().size() == 3);
        HashMap<String, Object> sounds = new HashMap<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            sounds.put(n.extras.getString(Notification.EXTRA_TEXT), n.sound);
        }
        // Expected sounds: news plays raw/ding (ding.mp3 without its extension), quiet has none as
        // its alert is off, and other falls back to the default tone set above.
        assertEquals(map("to news", Uri.parse("android.resource://" + app.getPackageName() + "/raw/ding"),
                "to quiet", null, "to other", tone), sounds);
    }
}
