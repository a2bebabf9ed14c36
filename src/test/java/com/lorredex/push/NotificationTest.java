/*
 * Tests how incoming push messages become notifications. Messages are Bundles with a fresh
 * messageId, delivered by starting GcmMessageHandler as the platform would or by calling
 * onMessageReceived directly. Tests then poll the shadow NotificationManager until the expected
 * count is active. The Recorder turns bus events into "status actionType actionId" strings and
 * badge updates into "badge n". Other tests send the notifications' PendingIntents to check
 * reports, influence and launched activities, count the badge against foreground state, and check
 * the protected-apps dialog per manufacturer.
 */
package com.lorredex.push;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;
import static java.util.stream.Collectors.toSet;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Color;
import android.net.Uri;
import android.os.*;
import android.widget.CheckBox;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /** What the app's listener sees on the bus. */
    public static class Recorder {
        final List<String> events = new CopyOnWriteArrayList<>();

        public void onEvent(CommunicateEvent e) {
            // Missing fields become empty strings, so a report without an action id ends in a
            // space, as in "ShownNotification SHOWN ".
            events.add(e.status + " " + e.data.optString("actionType") + " " + e.data.optString("actionId"));
        }

        public void onEvent(BadgeUpdate b) {
            events.add("badge " + b.getCount());
        }
    }

    Application app = RuntimeEnvironment.getApplication();
    ShadowPackageManager pm = shadowOf(app.getPackageManager());
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Recorder recorder = new Recorder();
    AdpPushClient client;

    @Before
    public void setUp() {
        client = AdpPushClient.get().addListener(recorder);
        // Gives notifications a small icon, which Android needs before it can post them. Without a
        // silhouette set, this icon is the one used.
        client.setNotificationIcon(android.R.drawable.ic_dialog_info);
    }

    /** A GCM message; notified ids outlive a test, so each gets a new one. */
    static Bundle message(String... pairs) {
        Bundle b = new Bundle();
        b.putString("messageId", UUID.randomUUID().toString());
        // pairs alternate key and value; an odd count throws ArrayIndexOutOfBoundsException when
        // it reads pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            b.putString(pairs[i], pairs[i + 1]);
        }
        return b;
    }

    /** Play services delivers a message by starting the listener service. */
    void deliver(String... pairs) {
        app.startService(new Intent(app, GcmMessageHandler.class).putExtras(message(pairs)));
    }

    List<Notification> posted(int count) {
        // Waits until exactly count notifications are active, so a wrong count times out instead
        // of passing early.
        TestHost.await(count + " notifications", () -> shadowOf(nm).getAllNotifications().size() == count);
        return shadowOf(nm).getAllNotifications();
    }

    void send(PendingIntent intent) throws Exception {
        intent.send();
        // Runs the main looper so the receivers and activity starts the intent triggers are done
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMessageIsPostedInItsTopicsChannelWithActionsColoursAndPayload() throws Exception {
        client.setDefaultNotificationChannel("news feed");
        // The channel name is stored with its first letter upper-cased, so "news feed" becomes
        // "News feed".
        assertEquals("News feed", nm.getNotificationChannel("default").getName());
        client.setNotificationIconSilhouette(android.R.drawable.ic_dialog_alert);
        // The collapse key public/news puts the notification in channel news. Colour f00 becomes
        // red, the five-digit ledColor leaves ledARGB at 0, and the action without an id is
        // dropped.
        deliver("title", "Hello", "message", "World", "collapse_key", "public/news", "color", "f00", "ledColor", "#12345",
                "push", "{\"x\":1}", "notifDelivery", "true",
                "actions", "[{\"id\":\"like\",\"title\":\"Like\"},{\"title\":\"no id\"}]");

        Notification n = posted(1).get(0);
        assertEquals("news", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("news"));
        assertEquals("Hello", n.extras.getString(EXTRA_TITLE));
        assertEquals("World", n.extras.getString(EXTRA_TEXT));
        assertEquals("World", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Color.RED, n.color);
        assertEquals(0, n.ledARGB);
        assertEquals(android.R.drawable.ic_dialog_alert, n.getSmallIcon().getResId());
        assertEquals(1, n.actions.length);
        assertEquals("Like", n.actions[0].title);
        // The push payload is kept for in-app use in an entry that ends with the topic, the fixed
        // text and the JSON.
        assertTrue(client.getSharedPreferences().getStringSet("pendingInAppMsgs", null).iterator().next()
                .endsWith("/public/news_BAHDRPA_{\"x\":1}"));
        // Showing the notification posts a ShownNotification report and stores an influence whose
        // action type is SHOWN.
        TestHost.await("shown event and influence", () -> recorder.events.contains("ShownNotification SHOWN ")
                && EventStorage.loadInfluence() != null);
        assertEquals("SHOWN", EventStorage.loadInfluence().getString("actionType"));

        // With installation dev-1 and user u1 stored encrypted, private/x and u1/x map to
        // "Personal x", the device's own topic maps to "This Device", and null maps to UNKNOWN.
        client.getSharedPreferences().edit().putString("installationId", client.encrypt("[\"dev-1\"]"))
                .putString("userId", client.encrypt("u1")).apply();
        assertEquals("Personal x", GcmMessageHandler.channelFromTopic("private/x"));
        assertEquals("Personal x", GcmMessageHandler.channelFromTopic("u1/x"));
        assertEquals("This Device", GcmMessageHandler.channelFromTopic("u1/dev-1"));
        assertEquals("UNKNOWN", GcmMessageHandler.channelFromTopic(null));
    }

    @Test
    public void messagesForAnotherDeviceOrNotFromPushOrEmptyOrSeenOrVetoedOrCancelledAreNotShown() {
        // The stored Dev-1 differs in case from the deviceId values, yet both dev-1 and DEV-1 are
        // shown, so the match ignores case.
        client.getSharedPreferences().edit().putString("installationId", client.encrypt("[\"Dev-1\"]")).apply();
        Bundle meta = new Bundle();
        // With this metadata flag, a message lacking fromChabok is not shown.
        meta.putString(AdpPushClient.SHOW_ONLY_CHABOK_NOTIFICATIONS, "enable");
        pm.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        List<String> built = new ArrayList<>();
        // Records each built title and vetoes the notification whose text is veto.
        client.addNotificationHandler(new NotificationHandler() {
            @Override
            public boolean buildNotification(ChabokNotification n, android.support.v4.app.NotificationCompat.Builder b) {
                built.add(n.getTitle());
                return !"veto".equals(n.getText());
            }
        });
        GcmMessageHandler handler = Robolectric.buildService(GcmMessageHandler.class).create().get();
        java.util.function.Consumer<Bundle> in = m -> handler.onMessageReceived("123456789", m);
        // The other device's and the non-push message are dropped first. The empty message and the
        // repeat of shown never reach the handler, so it builds veto, shown and last, and takes
        // shown's messageFrom as its title.
        Bundle shown = message("deviceId", "dev-1", "fromChabok", "1", "message", "shown", "messageFrom", "Ann");
        in.accept(message("deviceId", "other", "fromChabok", "1", "message", "other"));
        in.accept(message("message", "not push"));
        in.accept(message("deviceId", "DEV-1", "fromChabok", "1", "messageFrom", "Ann"));
        in.accept(message("deviceId", "DEV-1", "fromChabok", "1", "message", "veto"));
        in.accept(shown);
        posted(1);
        in.accept(shown);
        in.accept(message("deviceId", "DEV-1", "fromChabok", "1", "message", "last"));
        assertEquals(Set.of("shown", "last"), posted(2).stream().map(n -> n.extras.getString(EXTRA_TEXT)).collect(toSet()));
        assertEquals(Arrays.asList(null, "Ann", null), built);

        // Of these two posts, which differ only in their last flag, exactly one adds a
        // notification, making three.
        EventBus.getDefault().post(new NotificationData(client, new Intent().putExtras(message("message", "c")), true, true));
        EventBus.getDefault().post(new NotificationData(client, new Intent().putExtras(message("message", "k")), true, false));
        assertEquals(3, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void tapsDismissalsAndActionButtonsAreReportedAndOpenWhatTheyShould() throws Exception {
        List<String> opened = new ArrayList<>();
        // Launches go to Activity.class, and every open, of any type, is recorded with the title
        // and the action type.
        client.addNotificationHandler(new NotificationHandler() {
            @Override
            public Class getActivityClass(ChabokNotification n) {
                return Activity.class;
            }

            @Override
            public boolean notificationOpened(ChabokNotification n, ChabokNotificationAction action) {
                opened.add(n.getTitle() + " " + action.type);
                return true;
            }
        });
        deliver("title", "a");
        Notification a = posted(1).get(0);
        assertEquals(android.R.drawable.ic_dialog_info, a.getSmallIcon().getResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));  // as on a device, a later message
        // b has a click URL without a scheme, plus a button with its own URL.
        deliver("title", "b", "clickUrl", "example.com/b",
                "actions", "[{\"id\":\"like\",\"title\":\"Like\",\"url\":\"https://example.com/like\"}]");
        Notification b = posted(2).stream().filter(n -> n != a).findFirst().get();
        String bId = shadowOf(b.contentIntent).getSavedIntent().getStringExtra("messageId");
        // The later message's id becomes the stored influence.
        TestHost.await("b's influence", () -> EventStorage.loadInfluence() != null
                && bId.equals(EventStorage.loadInfluence().optString("msgId")));

        // Tapping a reports OPENED, stores OPENED as influence and as the last action, and starts
        // the handler's activity.
        send(a.contentIntent);
        assertTrue(recorder.events.contains("ClickedNotification OPENED "));
        assertEquals("OPENED", EventStorage.loadInfluence().getString("actionType"));
        assertEquals(ChabokNotificationAction.ActionType.Opened, client.getLastNotificationAction().type);
        assertEquals(Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Dismissing b reports DISMISSED and opens nothing.
        send(b.deleteIntent);
        assertTrue(recorder.events.contains("DismissedNotification DISMISSED "));
        assertNull(shadowOf(app).getNextStartedActivity());

        send(b.contentIntent);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://example.com/b"), view.getData());

        // b's button reports ACTION_TAKEN with its id and broadcasts that id as an action in the
        // app's package. It also opens the button's URL and removes b, leaving only a.
        send(b.actions[0].actionIntent);
        assertTrue(recorder.events.contains("ClickedNotification ACTION_TAKEN like"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "like".equals(i.getAction()) && app.getPackageName().equals(i.getPackage())));
        assertEquals(Uri.parse("https://example.com/like"), shadowOf(app).getNextStartedActivity().getData());
        assertEquals(Collections.singletonList(a), shadowOf(nm).getAllNotifications());
        assertEquals(Arrays.asList("a Opened", "b Dismissed", "b Opened", "b ActionTaken"), opened);
    }

    @Test
    public void buttonsOfTwoNotificationsKeepTheirOwnMessages() {
        // %s puts each notification's title into its button URL, so every button can be matched
        // back to its own notification.
        String actions = "[{\"id\":\"track\",\"title\":\"Track\",\"url\":\"https://example.com/%s\"}]";
        deliver("title", "a", "actions", String.format(actions, "a"));
        posted(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        deliver("title", "b", "actions", String.format(actions, "b"));
        for (Notification n : posted(2)) {
            Intent button = shadowOf(n.actions[0].actionIntent).getSavedIntent();
            // A button carries the same messageId as its notification's content intent.
            assertEquals(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("messageId"), button.getStringExtra("messageId"));
            assertEquals("https://example.com/" + n.extras.getString(EXTRA_TITLE), button.getStringExtra("CHABOK_ACTION_URL"));
        }
    }

    @Test
    public void theBadgeIsSetByThePayloadCountedInTheBackgroundAndResetInTheForeground() {
        // the app has a launcher icon, and the launcher takes ShortcutBadger's default badge broadcast
        ComponentName self = new ComponentName(app, TestApp.HandlerActivity.class);
        ComponentName badges = new ComponentName("launcher", "launcher.Badges");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(self);
        pm.addIntentFilterForActivity(self, launcher);
        pm.addReceiverIfNotPresent(badges);
        pm.addIntentFilterForReceiver(badges, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        ReflectionHelpers.setStaticField(ShortcutBadger.class, "sIsBadgeCounterSupported", null);  // its cached answer

        // androidBadge sets the count to 3, which goes on the bus and to the launcher's broadcast.
        // A message without it adds one, giving 4.
        deliver("title", "1", "androidBadge", "3");
        posted(1);
        assertEquals(3, client.getBadge());
        assertTrue(recorder.events.contains("badge 3"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getIntExtra("badge_count", -1) == 3));
        deliver("title", "2");
        posted(2);
        assertEquals(4, client.getBadge());

        // In the foreground with auto reset on, the badge drops to 0 and all notifications are
        // cleared, and a message arriving now does not count.
        var activity = Robolectric.buildActivity(TestApp.HandlerActivity.class).setup();
        assertEquals(0, client.getBadge());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        deliver("title", "3");
        posted(1);
        assertEquals(0, client.getBadge());

        // With auto reset off, a message received after pausing counts, and resuming leaves the
        // badge at 1.
        client.setAutoResetBadge(false);
        activity.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        deliver("title", "4");
        posted(2);
        activity.resume();
        assertEquals(1, client.getBadge());
    }

    @Test
    public void theProtectedAppsDialogShowsOnHuaweiUntilTheUserOptsOut() {
        // hasProtectedAppSupport is true for the first two manufacturers and false for the third.
        for (String maker : new String[]{"HUAWEI", "Xiaomi", "Google"}) {
            ShadowBuild.setManufacturer(maker);
            assertEquals(maker, !maker.equals("Google"), client.hasProtectedAppSupport());
        }
        Activity activity = Robolectric.buildActivity(TestApp.HandlerActivity.class).create().get();
        SharedPreferences prefs = activity.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
        // Without the protection settings activity installed, no dialog is shown and
        // skipProtectedAppsMessage is stored as true.
        client.showProtectedAppSettings(activity, "App", null, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(prefs.getBoolean("skipProtectedAppsMessage", false));

        prefs.edit().clear().apply();
        // Once that activity exists, the dialog shows with the given title, and ticking its
        // checkbox stores the opt-out at once. After that, a further call shows nothing.
        pm.addActivityIfNotPresent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        client.showProtectedAppSettings(activity, "App", "Protect", null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Protect", shadowOf(dialog).getTitle());
        ((CheckBox) shadowOf(dialog).getView()).setChecked(true);
        assertTrue(prefs.getBoolean("skipProtectedAppsMessage", false));
        dialog.dismiss();
        ShadowAlertDialog.reset();
        client.showProtectedAppSettings(activity, "App", null, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
