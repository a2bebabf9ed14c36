package com.lorredex.push;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report, received on the delivery topic, that a message sent by this user was delivered. The
 * topic names the delivered message; the payload is the report itself.
 */
public class DeliveryMessage extends ChabokMessage {
    private final String deliveredMessageId;
    private JSONObject data;

    /**
     * @param deliveredMessageId the id of the delivered message, as the topic names it
     * @param json               the report; its "id" identifies the report, else the delivered
     *                           message id does
     */
    public DeliveryMessage(String deliveredMessageId, String json) {
        this.deliveredMessageId = deliveredMessageId;
        try {
            data = new JSONObject(json);
            // With a null fallback, a report without "id" keeps id null, so the fallback below
            // applies.
            id = data.optString("id", null);
        } catch (JSONException e) {
            // data stays null, and only the fallback below sets the id.
            Log.w(PushConstants.TAG, "Delivery report is not JSON: " + json);
        }
        // Every delivery message ends with the delivered id when nothing better is found. For
        // example, a report "{}" on the topic of message m1 gets id m1.
        if (id == null) {
            id = deliveredMessageId;
        }
    }

    public String getDeliveredMessageId() {
        return deliveredMessageId;
    }

    /**
     * The report as received, or null when it was not JSON.
     */
    public JSONObject getData() {
        return data;
    }

    @Override
    public String getIntentType() {
        return AdpPushClient.PUSH_DELIVERY_RECEIVED_INTENT;
    }
}
