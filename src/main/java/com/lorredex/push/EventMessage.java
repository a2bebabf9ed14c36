package com.lorredex.push;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event received on an event topic (app/{appId}/event/{name}/{installationId}): its name, the
 * installation that published it and its payload, whose "id" identifies it.
 */
public class EventMessage extends ChabokMessage {
    private final String name;
    private final String installationId;
    private JSONObject data;

    /**
     * channel is not set here, so getChannel answers null unless setChannel is called.
     */
    public EventMessage(String eventName, String installationId, String json) {
        this.name = eventName;
        this.installationId = installationId;
        try {
            data = new JSONObject(json);
            // No fallback exists here: an event without "id", or not JSON at all, keeps a null id.
            id = data.optString("id", null);
        } catch (JSONException e) {
            // data stays null, so getData callers must handle that.
            Log.w(PushConstants.TAG, "Event payload is not JSON: " + json);
        }
    }

    public String getName() {
        return name;
    }

    public String getInstallationId() {
        return installationId;
    }

    /**
     * The payload as published, or null when it was not JSON.
     */
    public JSONObject getData() {
        return data;
    }

    @Override
    public String getIntentType() {
        return "com.lorredex.push.client.EVTRECEIVE";
    }
}
