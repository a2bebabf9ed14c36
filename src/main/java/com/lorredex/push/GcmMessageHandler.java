/*
 * Receives GCM push bundles, turns them into Android notifications, and routes taps, dismissals
 * and action-button presses back into the app. onMessageReceived drops messages that are meant for
 * another device, that are blocked non-client pushes, that have no text, or that have already been
 * seen; it then hands the rest to a single-thread scheduler, which records any in-app payload in
 * shared preferences before calling sendNotification. onEvent feeds NotificationData posted on the
 * default EventBus into that same sendNotification path. sendNotification builds a broadcast
 * intent for the opened receiver, picks a channel from the topic, applies styling from the
 * notification JSON, posts the notification and stores a SHOWN influence record.
 * handleClickNotification receives those broadcasts, classifies them, posts and stores the event,
 * then opens a URL or an activity.
 */
package com.lorredex.push;

import config.AppConstants;

import de.greenrobot.event.EventBus;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.lorredex.push.service.ChabokNotificationOpenedReceiver;
import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a GCM listener service whose instance registers on the default EventBus when constructed
 * and unregisters in onDestroy, so onEvent only fires while the service is alive.
 */
public class GcmMessageHandler extends GcmListenerService {

  public final static String TAG = GcmMessageHandler.class.getName();
  /**
   * Shared by every instance and by the static sendNotification, and incremented under the class
   * lock, so concurrent posts get distinct ids; because it starts at 0 the first id handed out is
   * 1, and the count restarts with each new process.
   */
  private static int notificationCounter = 0;

  private EventBus eventBus = EventBus.getDefault();

  public GcmMessageHandler() {
    eventBus.register(this);
  }

  /**
   * Checks run from cheapest to costliest, and the notification is built only after every filter
   * has passed; each early return means the message is silently ignored.
   */
  @Override public void onMessageReceived(String from, Bundle data) {
    // A bundle without deviceId is accepted on any device; with one, it must equal this
    // installation's id, ignoring case.
    String deviceId = data.getString("deviceId");
    if (deviceId != null) {
      String currentDeviceId = AdpPushClient.get().getInstallationId();
      if (!deviceId.equalsIgnoreCase(currentDeviceId)) {
        return;
      }
    }

    boolean isPushNotification = AdpPushClient.get().isChabokPushNotification(data);
    // Pushes the client does not recognise as its own still pass unless the client is configured
    // to suppress them.
    if (!isPushNotification && AdpPushClient.get().preventShowNonChabokNotifications()) {
      return;
    }

    String message = data.getString("message");
    String title = data.getString("title");

    // This test runs before title falls back to messageFrom, so a bundle carrying only messageFrom
    // with no message or title is still dropped.
    if ((message == null || message.equalsIgnoreCase(""))
        && (title == null || title.equalsIgnoreCase(""))) {
      return;
    }

    String messageId = data.getString("messageId");
    // Messages without a messageId are never deduplicated here.
    if (messageId != null && PushServiceManager.containsSeenMessage(messageId)) {
      return;
    }
    final String pushPayload = data.getString("push");
    // Example: app id a1, user id u9 and collapse_key news give app/a1/user/u9/news; this string
    // prefixes the pending in-app entry stored below.
    final String topicName = "app/"
        + AdpPushClient.get().getAppId()
        + "/user/"
        + AdpPushClient.get().getUserId()
        + "/"
        + data.getString("collapse_key");

    if (title == null) {
      title = data.getString("messageFrom");
    }

    // The badge is the pushed androidBadge (default "0") plus the stored unseen count, so
    // androidBadge "2" with 3 unseen gives 5.
    final ChabokNotification notification =
        new ChabokNotification(messageId, title, message, Integer.valueOf(
            data.getString("androidBadge", "0")) + getUnseenBadgeCount(), data);

    String trackId = data.getString("trackId");
    if (trackId != null) {
      notification.setTrackId(trackId);
    }

    // Only the raw collapse_key is stored as the topic name; sendNotification maps it to a channel
    // and also uses it as the key for per-topic notification settings.
    notification.setTopicName(data.getString("collapse_key"));

    try {
      // hasNotified also catches ids that sendNotification has already posted, because it records
      // every id it shows through addNotifiedMessage.
      if (messageId != null && (PushServiceManager.containsSeenMessage(messageId)
          || AdpPushClient.hasNotified(messageId))) {
        Log.w(TAG, "Don't notify, messageId already delivered!");
        return;
      }

      final Context ctx = this;

      // A ClassNotFoundException thrown in this block ends handling with no notification; any
      // other exception falls through to the catch below, which posts immediately on this thread
      // with no activity handler.
      final Class activityToOpen = AdpPushClient.get().getNotifActivityClass(data);

      // Runs on the scheduler thread; the in-app payload is saved before the notification is
      // posted, so it is already stored by the time the user can tap.
      Runnable notifTask = new Runnable() {
        public void run() {
          if (pushPayload != null) {
            Set<String> inAppMsgs =
                getApplicationContext().getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME,
                    MODE_PRIVATE).getStringSet("pendingInAppMsgs", null);
            if (inAppMsgs == null) {
              inAppMsgs = new HashSet<String>();
            }
            // Entries have the form topicName_BAHDRPA_payload; because they live in a set, an
            // identical entry is kept only once.
            inAppMsgs.add(topicName + "_BAHDRPA_" + pushPayload);
            getApplicationContext().getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME,
                MODE_PRIVATE)
                .edit()
                .putStringSet("pendingInAppMsgs",
                    new HashSet<String>(
                        Arrays.asList(inAppMsgs.toArray(new String[inAppMsgs.size()]))))
                .apply();
          }

          sendNotification(ctx, activityToOpen, notification);
        }
      };

      // A delay of 0 queues the task for the single scheduler thread, which runs tasks one at a
      // time in the order they were submitted.
      scheduler.schedule(notifTask, 0, TimeUnit.SECONDS);
    } catch (ClassNotFoundException e) {
      Log.e(TAG, "cannot send notification when no subscriber for Intents", e);
    } catch (Exception e) {
      Log.e(TAG, "Error handling GCM ", e);
      sendNotification(this, null, notification);
    }
  }

  /**
   * EventBus calls this for posted NotificationData; only canceled events are dropped, and
   * canNotify is merely logged.
   */
  public void onEvent(final NotificationData msg) {
    Log.w(TAG, "Should? Notify GCM message (canNotify,isCanceled): "
        + msg.isCanNofity()
        + ","
        + msg.isCanceled());
    if (msg.isCanceled()) {
      return;
    }
    String title = msg.getIntent().getExtras().getString("title");
    if (title == null) {
      title = msg.getIntent().getExtras().getString("messageFrom");
    }
    // This uses the same title fallback and badge formula as onMessageReceived, but sets no
    // trackId or topic name and skips both the in-app recording and the deduplication checks.
    ChabokNotification notification = new ChabokNotification(
        msg.getIntent().getExtras().getString("messageId"),
        title,
        msg.getIntent().getExtras().getString("message"),
        Integer.valueOf(msg.getIntent().getExtras().getString("androidBadge", "0")) + getUnseenBadgeCount(),
        msg.getIntent().getExtras());

    sendNotification(this, msg.getClient().getActivityClass(), notification);
  }

  /**
   * One thread serves all instances because the field is static.
   */
  private static final ScheduledExecutorService scheduler =
      Executors.newSingleThreadScheduledExecutor();

  /**
   * Builds and posts one notification; any exception is caught at the end and logged, and in that
   * case nothing is shown.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN) public static void sendNotification(
      final Context ctx, Class viewClass, ChabokNotification msg) {
    try {

      boolean notifDelivery = false;
      // The application label is the default title; a title extra replaces it, and a wrapped
      // message's alert title replaces that in turn.
      PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      ApplicationInfo applicationInfo =
          ctx.getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
      CharSequence appName = ctx.getPackageManager().getApplicationLabel(applicationInfo);
      CharSequence appText = null;

      // The tap intent is a broadcast to the opened receiver; its CHABOK_NOTIFICATION extra is
      // what lets handleClickNotification accept it.
      Intent intent = new Intent(ctx, ChabokNotificationOpenedReceiver.class);
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
        intent.setFlags(0);
      } else {
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      }
      intent.putExtra("CHABOK_NOTIFICATION", true);
      if (viewClass != null) {
        intent.putExtra("CHABOK_NOTIFICATION_HANDLER", viewClass.getName());
      }

      int id;
      synchronized (GcmMessageHandler.class) {
        id = ++notificationCounter;
      }
      boolean notificationIdExists = intent.hasExtra("notificationId");
      if (!notificationIdExists) {
        intent.putExtra("notificationId", id);
      } else {
        id = intent.getIntExtra("notificationId", id);
      }

      // Values from the notification object are only defaults; a messageId or trackId in the
      // extras wins.
      String msgId = msg.getId();
      String trackId = msg.getTrackId();

      if (msg.getExtras() != null) {
        Log.i(TAG, "Notification Extras " + msg.getExtras());
        // All extras are copied onto the tap intent, so handleClickNotification later reads them
        // back from it.
        intent.putExtras(msg.getExtras());

        if (msg.getExtras().getString("messageId") != null) {
          msgId = msg.getExtras().getString("messageId");
        }

        if (msg.getExtras().getString("trackId") != null) {
          trackId = msg.getExtras().getString("trackId");
        }

        if (msg.getExtras().getString("title") != null) {
          appName = msg.getExtras().getString("title");
        }

        // body takes precedence over message for the text.
        if (msg.getExtras().getString("body") != null) {
          appText = msg.getExtras().getString("body");
        } else if (msg.getExtras().getString("message", null) != null) {
          appText = msg.getExtras().getString("message");
        }
      }

      // The channel starts as "default", is then derived from the topic name, and is finally
      // overridden by a wrapped message's channel.
      CharSequence channelName = "default";
      if (msg != null && msg.getTopicName() != null) {
        channelName = channelFromTopic(msg.getTopicName());
      }

      if (msg.getMessage() != null) {
        channelName = channelFromTopic(msg.getMessage().getChannel());
        // Overwriting the topic name here also changes which per-topic settings are applied
        // further down.
        msg.setTopicName(msg.getMessage().getChannel());
        intent.putExtra("collapse_key", msg.getMessage().getChannel());

        intent.putExtra("messageId", msg.getMessage().getId());
        intent.putExtra("trackId", msg.getMessage().getTrackId());
        if (msg.getMessage().getData() != null) {
          intent.putExtra("data", msg.getMessage().getData().toString());
        }
        intent.putExtra("live", msg.getMessage().isLive());
        intent.putExtra("stateful", msg.getMessage().isStateful());
        intent.putExtra("inapp", msg.getMessage().isInApp());
        intent.putExtra("topicName", msg.getMessage().getChannel());
        intent.putExtra("expireAt", msg.getMessage().getExpireAt());
        intent.putExtra("receivedAt", msg.getMessage().getReceivedAt());

        if (msg.getMessage() instanceof PushMessage) {
          intent.putExtra("title", msg.getMessage().getAlertTitle());
          intent.putExtra("body", msg.getMessage().getAlertText());

          // For a PushMessage the alert text wins unless it is null or blank, in which case the
          // body is used for both the text and the body extra.
          if (msg.getMessage().getAlertText() != null
              && !msg.getMessage().getAlertText().trim().isEmpty()) {
            appText = msg.getMessage().getAlertText();
          } else {
            intent.putExtra("body", msg.getMessage().getBody());
            appText = msg.getMessage().getBody();
          }
        }
        // This runs for every wrapped message type, replacing the title chosen earlier.
        appName = msg.getMessage().getAlertTitle();
      }

      // Recording the id makes onMessageReceived's hasNotified check drop any later delivery of
      // the same message.
      if (msgId != null) {
        // Save message id if it's a chabok notification
        AdpPushClient.get().addNotifiedMessage(msgId);
      }

      NotificationManager notificationManager =
          (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

      // On Android O and later a channel must exist before posting. Device-scoped names ("This
      // Device" or the installation id) are folded into default.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // create channel
        if (channelName.equals(AdpPushClient.get().getInstallationId()) || channelName.equals(
            "This Device")) {
          channelName = "default";
        }
        if (!AdpPushClient.get().hasNotificationChannel(channelName.toString())) {
          // When the default channel is missing it is created and this message is sent to it,
          // whatever its topic was.
          if (!AdpPushClient.get().hasNotificationChannel("default")) {
            AdpPushClient.get().setDefaultNotificationChannel("Personal default");
            channelName = "default";
          }
          // Any name that is a substring of "Personal default", such as default or Personal, maps
          // to the default channel; any other unknown name gets its own channel with default
          // importance.
          if ("Personal default".contains(channelName)) {
            channelName = "default";
          } else {
            AdpPushClient.get()
                .createNotificationChannel(channelName.toString(), channelName.toString(),
                    NotificationManager.IMPORTANCE_DEFAULT);
          }
        }
      }

      // The styling JSON comes from the wrapped message when there is one, otherwise from the
      // flattened extras; notifDelivery is read only in the extras case.
      JSONObject notification = null;
      if (msg.getMessage() != null) {
        notification = msg.getMessage().getNotification();
      } else if (msg.getExtras() != null) {
        String json = bundleToJson(msg.getExtras());
        notification = new JSONObject(json);

        if (notification.has("notifDelivery")) {
          notifDelivery = notification.getBoolean("notifDelivery");
        }
      }

      if (notification != null && notification.has("clickUrl")) {
        intent.putExtra("clickUrl", notification.getString("clickUrl"));
      }

      // The 28-bit mask keeps the value between 0 and 268435455, so the cast to int is never
      // negative.
      int notID = (int) (System.currentTimeMillis() & 0xfffffffL);
      final PendingIntent contentIntent =
          PendingIntent.getBroadcast(ctx, notID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

      // Copying the tap extras after messageId and trackId have been set means that values already
      // on the tap intent replace those two.
      Bundle messageParams = intent.getExtras();

      Intent dismissIntent = new Intent(ctx, ChabokNotificationOpenedReceiver.class);
      dismissIntent.setAction("CHABOK_DISMISS_NOTIFICATION");
      dismissIntent.putExtra("CHABOK_DISMISS_NOTIFICATION", true);
      dismissIntent.putExtra("messageId", msgId);
      dismissIntent.putExtra("trackId", trackId);
      if (messageParams != null) {
        dismissIntent.putExtras(messageParams);
      }

      // A fresh time-based request code for the dismiss intent. Both calls may land in the same
      // millisecond; the dismiss intent's own action keeps the two PendingIntents apart.
      notID = (int) (System.currentTimeMillis() & 0xfffffffL);
      PendingIntent dissmissPendingIntent =
          PendingIntent.getBroadcast(ctx, notID, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      // The content text starts as the notification's text and is replaced by appText below when
      // that is not blank.
      final NotificationCompat.Builder mBuilder =
          new NotificationCompat.Builder(ctx, channelName.toString()) //
              .setAutoCancel(true) //
              .setPriority(NotificationCompat.PRIORITY_HIGH).setTicker(msg.getText()) //
              .setContentTitle(appName) //
              .setContentText(msg.getText()) //
              .setContentIntent(contentIntent) //
              .setDeleteIntent(dissmissPendingIntent);

      if (appText != null && !appText.toString().trim().isEmpty()) {
        mBuilder.setContentText(appText);
      }

      // Lollipop and later use the silhouette icon; a smallIcon in the JSON can still override it.
      boolean useLightNotificationIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
      mBuilder.setSmallIcon(useLightNotificationIcon ? AdpPushClient.get().getNotificationIconSilhouette() : AdpPushClient.get().getNotificationIcon());

      // The app icon is the default large icon; mediaUrl with useAsLargeIcon, and then largeIcon,
      // may replace it, and largeIcon is applied last so it wins.
      Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(), applicationInfo.icon);
      mBuilder.setLargeIcon(bm);

      // -1 marks that no androidBadge was given, which selects the background-increment branch at
      // posting time.
      int badge = -1;
      if (notification != null) {
        if (notification.has("androidBadge")) {
          badge = notification.getInt("androidBadge");
        }
        if (notification.has("smallIcon")) {
          String smallIcon = notification.getString("smallIcon");
          if (smallIcon != null && smallIcon.trim() != "") {
            int iconResId = getIconResId(smallIcon, ctx);
            if (iconResId != 0) {
              mBuilder.setSmallIcon(iconResId);
            }
          }
        }

        if (notification.has("ledColor")) {
          String lightColor = notification.getString("ledColor");
          if (lightColor != null && lightColor.trim() != "") {
            // A missing # is added, then a three-digit form is doubled, for example f0a becomes
            // #f0a and then #ff00aa. The lights are on 300 ms and off 3000 ms.
            if (!lightColor.startsWith("#")) {
              lightColor = "#" + lightColor;
            }

            if (isValidColor(lightColor)) {
              mBuilder.setLights(Color.parseColor(lightColor.replaceAll("^#(.)(.)(.)$", "#$1$1$2$2$3$3")), 300, 3000);
            }
          }
        }

        if (notification.has("actions")) {
          JSONArray actions;
          // actions may arrive either as a JSON string, which is the case when it was flattened
          // from a bundle, or as a real array.
          if (notification.get("actions").getClass() == String.class) {
            String actionsJson = notification.getString("actions");
            actions = new JSONArray(actionsJson);
          } else {
            actions = notification.getJSONArray("actions");
          }

          if (actions != null) {
            addActions(mBuilder, actions, ctx, msgId, trackId, intent.getExtras());
          }
        }

        if (notification.has("mediaUrl")) {
          String mediaUrlStr = notification.getString("mediaUrl");
          if (mediaUrlStr != null && mediaUrlStr.trim() != "") {
            // The download blocks the calling thread; if it fails, the notification keeps its
            // default style.
            Bitmap bmp = downloadBitmap(mediaUrlStr);
            if (bmp != null) {
              NotificationCompat.BigPictureStyle bigPicture =
                  new NotificationCompat.BigPictureStyle().bigPicture(bmp);

              if (appName != null) {
                bigPicture.setBigContentTitle(appName);
              }

              if (appText != null) {
                bigPicture.setSummaryText(appText);
              }
              mBuilder.setStyle(bigPicture);
              if (notification.has("useAsLargeIcon") && notification.getBoolean("useAsLargeIcon")) {
                mBuilder.setLargeIcon(bmp);
              }
            }
          }
        }
        if (notification.has("color")) {
          String color = notification.getString("color");
          if (color != null && color.trim() != "") {
            if (!color.startsWith("#")) {
              color = "#" + color;
            }

            if (isValidColor(color)) {
              mBuilder.setColor(Color.parseColor(color.replaceAll("^#(.)(.)(.)$", "#$1$1$2$2$3$3")));
            }
          }
        }
        if (notification.has("largeIcon")) {
          String bmpUrl = notification.getString("largeIcon");
          if (bmpUrl != null && bmpUrl.trim() != "") {
            Bitmap bmp = downloadBitmap(bmpUrl);
            if (bmp != null) {
              mBuilder.setLargeIcon(bmp);
            }
          }
        }

        // groupKey and groupSummery are passed straight to the builder's grouping calls.
        if (notification.has("groupKey")) {
          mBuilder.setGroup(notification.getString("groupKey"));
        }

        if (notification.has("groupSummery")) {
          boolean isSummery = notification.getBoolean("groupSummery");
          mBuilder.setGroupSummary(isSummery);
        }
      }

      HashMap<String, HashMap> notifSettings = AdpPushClient.get().getNotificationSettings();
      // Settings are keyed by topic name, either the raw collapse_key or the wrapped message's
      // channel; a matching entry sets alert and, when present, sound.
      if (notifSettings != null && notifSettings.containsKey(msg.getTopicName())) {
        msg.setAlert(
            Boolean.parseBoolean(notifSettings.get(msg.getTopicName()).get("alert").toString()));

        if (notifSettings.get(msg.getTopicName()).get("sound") != null) {
          msg.setSound((String) notifSettings.get(msg.getTopicName()).get("sound"));
        }
      }

      if (msg.isAlert()) {
        String sound = msg.getSound();
        if (sound == null || sound.isEmpty()) {
          mBuilder.setSound(RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION));
        } else {
          String extension = MimeTypeMap.getFileExtensionFromUrl(msg.getSound());
          if (extension != null && extension != "") {
            sound = sound.replace("." + extension, "");
          }
          mBuilder.setSound(Uri.parse(
              "android.resource://" + ctx.getPackageName() + "/raw/" + sound));
        }
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
      }

      boolean hasMediaUrl = false;
      if (msg.getExtras() != null) {
        hasMediaUrl = msg.getExtras().containsKey("mediaUrl");
      } else if (msg.getMessage() != null && msg.getMessage().getNotification() != null) {
        hasMediaUrl = msg.getMessage().getNotification().has("mediaUrl");
      }

      // Big-text style is applied only without a mediaUrl, so it does not replace the big-picture
      // style set above; a body in the extras or JSON takes precedence over the notification text.
      if (!hasMediaUrl) {
        NotificationCompat.BigTextStyle bigTextStyle = null;
        try {
          String nBody = msg.getText();
          if (msg.getExtras() != null) {
            if (msg.getExtras().containsKey("body")) {
              nBody = msg.getExtras().getString("body");
            }
          } else if (msg.getMessage() != null && msg.getMessage().getNotification() != null && msg.getMessage()
              .getNotification()
              .has("body")) {
            nBody = msg.getMessage().getNotification().getString("body");
          }

          if(nBody != null) {
            bigTextStyle = new NotificationCompat.BigTextStyle().bigText(nBody);
            mBuilder.setStyle(bigTextStyle);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              mBuilder.setPriority(Notification.PRIORITY_MAX);
            }
          }
        } catch (Exception err) {
          err.printStackTrace();
        }
      }

      // The client can veto posting here, in which case neither the badge, the post nor the SHOWN
      // record happen.
      boolean canNotify = AdpPushClient.get().prepareNotification(msg, mBuilder);
      if (canNotify) {
        Notification notif = mBuilder.build();
        // An explicit androidBadge sets the client badge and, if badges are enabled, applies it to
        // the launcher; with no androidBadge, the count only rises while the app is in the
        // background.
        if (badge >= 0) {
          AdpPushClient.get().setBadge(badge);
          if (AdpPushClient.get().isBadgeEnabled()) {
            ShortcutBadger.applyNotification(ctx, notif, AdpPushClient.get().getBadge());
          }
        } else if (AdpPushClient.get().isBackground()) {
          AdpPushClient.get().incBadge();
        }

        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        // The id comes from the counter, so each post gets its own slot and never replaces an
        // earlier notification.
        notificationManager.notify(id, notif);

        long tappedTime = System.currentTimeMillis();
        // A null action yields actionType SHOWN; that record is posted as an event only when
        // notifDelivery was set, but it is always stored as an influence record.
        JSONObject actionJson = buildActionJson(intent, tappedTime, null);

        if (notifDelivery) {
          CommunicateEvent shownNotificationEvent =
              new CommunicateEvent(actionJson, EventStatus.ShownNotification);
          EventBus.getDefault().post(shownNotificationEvent);
        }

        reportNotificationAction(actionJson);

        EventStorage.markStopped();
      }
    } catch (Exception e) {
      Log.e(TAG, "Error notifying user ", e);
    }
  }

  /**
   * Examples: public/news gives news; anything/<installation id> gives This Device; private/abc or
   * <user id>/abc gives Personal abc; news gives news; null gives UNKNOWN. The public test runs
   * before the device test, so public/<installation id> returns the id itself.
   */
  static String channelFromTopic(String topic) {
    if (topic == null) return "UNKNOWN";
    String arr[] = topic.split("/");
    String deviceId = AdpPushClient.get().getInstallationId();
    String userId = AdpPushClient.get().getUserId();
    if (arr.length > 1) {
      if (arr[0].contentEquals("public")) {
        return arr[1];
      } else if (deviceId != null && arr[1].contentEquals(deviceId)) {
        return "This Device";
      } else if (arr[0].contentEquals("private") || (userId != null && arr[0].contentEquals(
          userId))) {
        return "Personal " + arr[1];
      }
    }
    return arr[0];
  }

  private static boolean isValidColor(String color) {
    if (color == null) {
      return false;
    }
    // Accepts only #RGB or #RRGGBB, so Color.parseColor is never reached with a string this
    // pattern rejects; callers widen #RGB to #RRGGBB, the shortest form Color.parseColor takes.
    Pattern pattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");
    Matcher matcher = pattern.matcher(color);
    return matcher.matches();
  }

  /**
   * Each entry goes through JSONObject.put; a key whose put throws JSONException is skipped, so
   * the result can hold fewer keys than the bundle.
   */
  private static String bundleToJson(Bundle bundle) {
    JSONObject json = new JSONObject();
    for (String key : bundle.keySet()) {
      try {
        json.put(key, bundle.get(key));
      } catch (JSONException e) {
      }
    }

    return json.toString();
  }

  /**
   * Returns null when the string fails the pattern, when opening or reading it throws an
   * IOException, or when the stream does not decode; the network read blocks the calling thread.
   */
  private static Bitmap downloadBitmap(String strURL) {
    try {
      Pattern p = Pattern
          .compile("^((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$");
      Matcher m = p.matcher(strURL);
      if (!m.find()) {
        return null;
      }

      URL url = new URL(strURL);
      URLConnection connection = url.openConnection();
      connection.setDoInput(true);
      connection.connect();
      InputStream input = connection.getInputStream();
      Bitmap bp = BitmapFactory.decodeStream(input);
      input.close();
      return bp;
    } catch (IOException e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Adds one button for each entry that has a non-blank id and title; a missing or unknown icon
   * gives resource 0.
   */
  private static void addActions(NotificationCompat.Builder mBuilder, JSONArray actions, Context ctx,
      String msgId, String trackId, Bundle extras) throws JSONException {
    if (actions != null) {
      for (int i = 0; i < actions.length(); i++) {
        JSONObject action = actions.getJSONObject(i);
        String actionId = "";
        String actionTitle = "";
        String actionIcon = "";
        if (action.has("id")) {
          actionId = action.getString("id");
        }

        if (action.has("title")) {
          actionTitle = action.getString("title");
        }

        if (action.has("icon")) {
          actionIcon = action.getString("icon");
        }

        if (actionTitle.trim().isEmpty() || actionId.trim().isEmpty()) {
          continue;
        }

        int iconResId = getIconResId(actionIcon, ctx);

        Intent actionReceive = new Intent(ctx, ChabokNotificationOpenedReceiver.class);

        actionReceive.putExtra("CHABOK_ACTION_BUTTON", true);
        actionReceive.putExtra("CHABOK_ACTION_ID", actionId);
        actionReceive.putExtra("CHABOK_ACTION_TITLE", actionTitle);
        if (action.has("url")) {
          String actionUrl = action.getString("url");
          actionReceive.putExtra("CHABOK_ACTION_URL", actionUrl);
        }
        if (msgId != null) {
          actionReceive.putExtra("messageId", msgId);
        }

        if (trackId != null) {
          actionReceive.putExtra("trackId", trackId);
        }

        if (extras != null) {
          // The extras are merged after messageId and trackId, so their values win. They also
          // include CHABOK_NOTIFICATION, which is harmless because handleClickNotification tests
          // for an action button before treating an intent as opened.
          actionReceive.putExtras(extras);
        }

        actionReceive.putExtra("action_button", true);
        actionReceive.setAction(actionId);

        // The request code is time-based per post, as the tap and dismiss intents' are, plus the
        // action's index; the intent action is the action's id. So FLAG_UPDATE_CURRENT merges neither
        // the buttons of one notification nor a later notification's button into an earlier one's.
        int requestCode = (int) ((System.currentTimeMillis() + i) & 0xfffffffL);
        PendingIntent pendingIntentAction =
            PendingIntent.getBroadcast(ctx, requestCode, actionReceive, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(iconResId, actionTitle, pendingIntentAction);
      }
    }
  }

  /**
   * Returns 0 for null, for names made only of digits, or for names with no matching drawable in
   * the app package; any other name is looked up as a drawable resource.
   */
  private static int getIconResId(String iconName, Context ctx) {
    if (iconName == null) {
      return 0;
    }
    iconName = iconName.trim();
    boolean isResourceName = iconName != null && !iconName.matches("^[0-9]+");

    if (!isResourceName) {
      return 0;
    }

    // Get resource ID
    String pkgName = ctx.getPackageName();
    int resId = 0;
    Resources r = ctx.getResources();
    if (r != null && pkgName != null) {
      resId = r.getIdentifier(iconName, "drawable", pkgName);
      if (resId != 0) {
        return resId;
      }
    }

    return 0;
  }

  /**
   * Reads the stored unseen badge count, or 0 when it has never been written; both entry points
   * add it to the pushed badge.
   */
  private int getUnseenBadgeCount() {
    SharedPreferences prefs =
        getApplicationContext().getSharedPreferences(AppConstants.SHARED_PREFERENCES_NAME,
            MODE_PRIVATE);
    return prefs.getInt("androidUnseenBadge", 0);
  }

  @Override public void onDestroy() {
    eventBus.unregister(this);
    super.onDestroy();
  }

  private static boolean isActionButtonIntent(Intent intent) {
    if (intent != null
        && intent.getBooleanExtra("CHABOK_ACTION_BUTTON", false)) {
      return true;
    }
    return false;
  }

  private static boolean isDismissIntent(Intent intent) {
    if (intent != null
        && intent.getBooleanExtra("CHABOK_DISMISS_NOTIFICATION", false)) {
      return true;
    }
    return false;
  }

  /**
   * Handles broadcasts from the tap, dismiss and action intents built above. A null intent or one
   * with none of the three markers returns at once, and dismiss is checked first, then action
   * button, then opened.
   */
  public static void handleClickNotification(Context context, Intent intent) {
    long tappedTime = System.currentTimeMillis();

    if (!isDismissIntent(intent)
        && !isActionButtonIntent(intent)
        && (intent == null || !intent.hasExtra("CHABOK_NOTIFICATION"))) {
      return;
    }

    ChabokNotificationAction action = new ChabokNotificationAction();

    if (isDismissIntent(intent)) {
      action.type = ChabokNotificationAction.ActionType.Dismissed;
    } else if (isActionButtonIntent(intent)) {
      action.type = ChabokNotificationAction.ActionType.ActionTaken;
      action.actionID = intent.getStringExtra("CHABOK_ACTION_ID");
      if (intent.hasExtra("CHABOK_ACTION_URL")) {
        action.actionUrl = intent.getStringExtra("CHABOK_ACTION_URL");
      }
    } else {
      action.type = ChabokNotificationAction.ActionType.Opened;
      if (intent.hasExtra("clickUrl")) {
        action.actionUrl = intent.getStringExtra("clickUrl");
      }
    }

    JSONObject actionJson = buildActionJson(intent, tappedTime, action);
    CommunicateEvent event = new CommunicateEvent(actionJson, EventStatus.ClickedNotification);
    // Dismissals are reported with their own status; opened and action-taken intents share
    // ClickedNotification and are told apart by actionType in the JSON.
    if (action.type == ChabokNotificationAction.ActionType.Dismissed) {
      event.status = EventStatus.DismissedNotification;
    }
    EventBus.getDefault().post(event);
    EventStorage.markStopped();

    reportNotificationAction(actionJson);

    // A false return from notificationOpened lets the app handle the action itself and stops any
    // launch below.
    boolean preventStartActivity =
        !AdpPushClient.get().notificationOpened(intent.getExtras(), action);

    if (preventStartActivity || isDismissIntent(intent)) {
      return;
    }

    if (action.type == ChabokNotificationAction.ActionType.ActionTaken) {
      // The action id is rebroadcast within this package only, with all the original extras, so
      // app receivers can react to the button; an action URL, if present, is then opened as well.
      Intent broadCastIntent = new Intent();
      broadCastIntent.setAction(action.actionID);
      broadCastIntent.setPackage(context.getPackageName());

      broadCastIntent.replaceExtras(intent);
      context.sendBroadcast(broadCastIntent);

      if (intent.hasExtra("CHABOK_ACTION_URL")) {
        launchActionUrl(context, intent, "CHABOK_ACTION_URL", "----> Start launch action url = ");
      }

      return;
    }

    if (action.type == ChabokNotificationAction.ActionType.Opened
        && intent.hasExtra("clickUrl")) {
      launchActionUrl(context, intent, "clickUrl", "----> Start launch click url = ");
      return;
    }

    try {
      // Falls back to opening the notification activity; an exception while resolving or starting
      // it is printed and ignored.
      Class notifActivityClass = AdpPushClient.get().getNotifActivityClass(intent.getExtras());
      Intent launch = new Intent(context, notifActivityClass);
      launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      context.startActivity(launch);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void reportNotificationAction(JSONObject actionJson) {
    try {
      // Working on a copy made by a toString round trip keeps the caller's JSON unchanged while
      // type and dirty are removed from the stored record.
      JSONObject influenceActionJson = new JSONObject(actionJson.toString());
      influenceActionJson.remove("type");
      influenceActionJson.remove("dirty");

      EventStorage.saveInfluence(influenceActionJson);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the event record: type 1, a timestamp, message and track ids when present, and an
   * actionType of SHOWN for a null action, or else OPENED, DISMISSED or ACTION_TAKEN with any
   * action id.
   */
  private static JSONObject buildActionJson(Intent intent, long tappedTime, ChabokNotificationAction action) {
    JSONObject actionJson = new JSONObject();
    try {
      actionJson.put("type", 1); //action type
      actionJson.put("actionTs", tappedTime); //action timestamp

      String msgId = intent.getExtras().getString("messageId", null);
      if (msgId != null) {
        actionJson.put("msgId", msgId);
      }
      String trId = intent.getExtras().getString("trackId");
      if (trId != null) {
        actionJson.put("trackId", trId);
      }

      if (action == null) {
        actionJson.put("actionType", "SHOWN");
        return actionJson;
      }

      String actionIdStr = action.actionID;
      if (actionIdStr != null) {
        actionJson.put("actionId", actionIdStr);
      }

      if (action.type == ChabokNotificationAction.ActionType.Opened) {
        actionJson.put("actionType", "OPENED");
      } else if (action.type == ChabokNotificationAction.ActionType.Dismissed) {
        actionJson.put("actionType", "DISMISSED");
      } else if (action.type == ChabokNotificationAction.ActionType.ActionTaken) {
        actionJson.put("actionType", "ACTION_TAKEN");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return actionJson;
  }

  private static void launchActionUrl(
      Context context,
      Intent intent,
      String actionUrlKey,
      String logMessage) {
    try {
      String actionUrl = intent.getStringExtra(actionUrlKey);
      if (actionUrl.contains("://") == false) {
        actionUrl = "http://" + actionUrl;
      }
      Intent newIntent = new Intent(Intent.ACTION_VIEW);
      newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      newIntent.setData(Uri.parse(actionUrl));
      context.startActivity(newIntent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
