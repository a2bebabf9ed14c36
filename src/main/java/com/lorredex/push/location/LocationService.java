/*
 * Background handler for Play services location intents that forwards updates to the
 * LocationManager returned by init. A location result restarts the push service when the client is
 * registered, then hands the last location to the manager on the main thread. Geofence entry and
 * exit callbacks pass the ids and location straight through, and errors are only logged.
 */
package com.lorredex.push.location;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.PushService;
import com.google.android.gms.location.LocationResult;

public class LocationService extends GeoEventsIntentService {

    public LocationService() {
    }

    public LocationService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // extractResult yields null when the intent carries no location result, and such intents
        // go straight to the base class.
        LocationResult result = LocationResult.extractResult(intent);
        if (result != null) {
            final Location lastLocation = result.getLastLocation();
            if (AdpPushClient.get().isRegistered()) {
                // The START action is sent only for registered clients, but unregistered ones
                // still get the location delivered below.
                PushService.performAction(getApplicationContext(), "START");
            }
            // Both the manager and lastLocation are final so the posted Runnable can use them. The
            // callback runs later on the main looper, not on this worker thread.
            final LocationManager manager = LocationManager.init(getApplicationContext());
            // Deliver the location update on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    manager.onLocationChange(lastLocation);
                }
            });
        }
        // Reached for every intent, including ones that carried a location, so the base class sees
        // all of them.
        super.onHandleIntent(intent);
    }

    @Override
    protected void onEnteredGeofences(String[] geofenceIds, Location location) {
        // Logs the count and first id, or "empty" when the array is null or has no entries.
        Log.d("LocationService", "User entered to geo fence " + (geofenceIds != null && geofenceIds.length > 0 ? "size: " + geofenceIds.length + " ,index_0: " + geofenceIds[0] : "empty") + ". onEnteredGeofences: called");
        LocationManager.init(getApplicationContext()).onEnteredGeofences(geofenceIds, location);
    }

    @Override
    protected void onExitedGeofences(String[] geofenceIds, Location location) {
        Log.d("LocationService", "User exited from geo fence. onExitedGeofences: called");
        LocationManager.init(getApplicationContext()).onExitedGeofences(geofenceIds, location);
    }

    @Override
    protected void onError(int errorCode) {
        Log.d("LocationService", "onError: called, errorCode: " + errorCode);
    }

}
