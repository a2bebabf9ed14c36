package com.lorredex.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message: what a user publishes on a channel and what the client receives on its user
 * topics. On the wire it is a JSON object whose keys are the field names below (id, createdAt,
 * body, channel, user, data, notify, inApp, live, stateful, expireAt, receivedAt, trackId,
 * alertTitle, alertText, notification); missing keys keep the defaults (no notification, not
 * in-app, not live, not stateful, no expiry).
 */
public class PushMessage extends ChabokMessage {
    private long createdAt;
    private String body;
    private String user;
    private JSONObject data;
    private boolean notify;
    private boolean inApp;
    private boolean live;
    private boolean stateful;
    /**
     * 0 means no expiry, and toJson then leaves the key out.
     */
    private long expireAt;
    /**
     * Epoch milliseconds: fromJson stamps the time of reading when the JSON has none.
     */
    private long receivedAt;
    private String trackId;
    private String alertTitle;
    private String alertText;
    private JSONObject notification;

    public PushMessage() {
    }

    /**
     * Reads a message received on a user topic.
     *
     * @param json    the message
     * @param channel the channel it came on ("{user}/{channel}" of the topic); when null the
     *                message's own "channel" is kept
     * @throws JSONException when json is not a JSON object
     */
    public static PushMessage fromJson(String json, String channel) throws JSONException {
        JSONObject o = new JSONObject(json);
        PushMessage msg = new PushMessage();
        // A null fallback keeps missing keys null, unlike body below.
        msg.id = o.optString("id", null);
        // The topic's channel wins over the one inside the payload.
        msg.channel = channel != null ? channel : o.optString("channel", null);
        msg.createdAt = o.optLong("createdAt", 0);
        // No fallback is given, so a missing body becomes "" rather than null.
        msg.body = o.optString("body");
        msg.user = o.optString("user", null);
        msg.data = o.optJSONObject("data");
        msg.notify = o.optBoolean("notify", false);
        msg.inApp = o.optBoolean("inApp", false);
        msg.live = o.optBoolean("live", false);
        msg.stateful = o.optBoolean("stateful", false);
        msg.expireAt = o.optLong("expireAt", 0);
        // A stored message keeps its original time only if toJson wrote receivedAt; otherwise
        // rereading restamps it.
        msg.receivedAt = o.optLong("receivedAt", System.currentTimeMillis());
        msg.trackId = o.optString("trackId", null);
        msg.alertTitle = o.optString("alertTitle", null);
        msg.alertText = o.optString("alertText", null);
        msg.notification = o.optJSONObject("notification");
        return msg;
    }

    /**
     * The message as JSON, in the form fromJson reads; fields that are not set are left out.
     */
    public String toJson() {
        JSONObject o = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, which is how unset fields are left
            // out.
            o.put("id", id);
            o.put("channel", channel);
            // createdAt is written even when 0; only the two times below are dropped at 0.
            o.put("createdAt", createdAt);
            o.put("body", body);
            o.put("user", user);
            o.put("data", data);
            o.put("notify", notify);
            o.put("inApp", inApp);
            o.put("live", live);
            o.put("stateful", stateful);
            // 0 is the unset value for both times. A round trip keeps expireAt at 0, but a
            // receivedAt of 0 would be restamped by fromJson.
            if (expireAt > 0) {
                o.put("expireAt", expireAt);
            }
            if (receivedAt > 0) {
                o.put("receivedAt", receivedAt);
            }
            o.put("trackId", trackId);
            o.put("alertTitle", alertTitle);
            o.put("alertText", alertText);
            o.put("notification", notification);
        } catch (JSONException e) {
            // only non-finite numbers are refused, and every number here is a long
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    @Override
    public String getIntentType() {
        return AdpPushClient.PUSH_MSG_RECEIVED_INTENT;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public JSONObject getData() {
        return data;
    }

    public boolean isNotify() {
        return notify;
    }

    public boolean isInApp() {
        return inApp;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isStateful() {
        return stateful;
    }

    public long getExpireAt() {
        return expireAt;
    }

    public long getReceivedAt() {
        return receivedAt;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public String getAlertText() {
        return alertText;
    }

    public JSONObject getNotification() {
        return notification;
    }

}
