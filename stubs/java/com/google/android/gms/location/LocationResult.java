/*
 * Stand-in for Google Play services' location API (a device service that cannot be had here),
 * written from its callers: the location update that the device's fused location service hands
 * to an app's PendingIntent.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Locations delivered together, oldest first. The device puts them into the intent as a
 * Location list under EXTRA_LOCATIONS.
 */
public final class LocationResult {

    public static final String EXTRA_LOCATIONS = "com.google.android.gms.location.EXTRA_LOCATIONS";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /**
     * The result the intent carries, or null when it carries none.
     */
    public static LocationResult extractResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        ArrayList<Location> locations = intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        return locations == null ? null : new LocationResult(locations);
    }

    /**
     * The newest location, or null when there is none.
     */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
