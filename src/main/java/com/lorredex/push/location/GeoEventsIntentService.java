package com.lorredex.push.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * Service that receives geofence events from Play services' location API and hands each to a hook:
 * geofences entered, geofences exited, or the error that stopped geofencing. Subclasses override
 * the hooks they need.
 */
public class GeoEventsIntentService extends IntentService {

    private static final String TAG = GeoEventsIntentService.class.getName();

    public GeoEventsIntentService() {
        this("GeoEventsIntentService");
    }

    public GeoEventsIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // An intent with no geofencing event calls no hook at all.
        if (event == null) {
            return;
        }
        // An error ends handling: onError gets the code and no transition hook runs.
        if (event.hasError()) {
            Log.w(TAG, "Geofencing error " + event.getErrorCode());
            onError(event.getErrorCode());
            return;
        }
        int transition = event.getGeofenceTransition();
        // Dwell and any other transition are dropped; only enter and exit reach a hook.
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
            return;
        }
        List<Geofence> geofences = event.getTriggeringGeofences();
        // A null list of triggering geofences gives the hooks an empty array, never null.
        String[] ids = new String[geofences == null ? 0 : geofences.size()];
        for (int i = 0; i < ids.length; i++) {
            // The ids keep the order of the triggering list.
            ids[i] = geofences.get(i).getRequestId();
        }
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            onEnteredGeofences(ids, event.getTriggeringLocation());
        } else {
            onExitedGeofences(ids, event.getTriggeringLocation());
        }
    }

    /**
     * The device entered the geofences with these request ids at this location (may be null).
     */
    protected void onEnteredGeofences(String[] ids, Location triggering) {
    }

    /**
     * The device left the geofences with these request ids at this location (may be null).
     */
    protected void onExitedGeofences(String[] ids, Location triggering) {
    }

    /**
     * Geofencing failed with this Play services error code.
     */
    protected void onError(int errorCode) {
    }
}
