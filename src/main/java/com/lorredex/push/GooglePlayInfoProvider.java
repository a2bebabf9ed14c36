package com.lorredex.push;

import android.content.Context;

/**
 * The advertising id and tracking preference that Play services keeps for the device, asked
 * through ReflectionHelper (so nothing breaks when the ads identifier library is absent).
 */
final class GooglePlayInfoProvider {

    private GooglePlayInfoProvider() {
    }

    static GooglePlayServicesInfo getGooglePlayServicesInfo(Context context) {
        // These are two separate reflective calls, so either value can be null while the other is
        // set.
        return new GooglePlayServicesInfo(ReflectionHelper.getAdvertisingId(context),
            ReflectionHelper.isAdTrackingEnabled(context));
    }

    /**
     * What Play services answered; each value is null when it could not be had.
     */
    static final class GooglePlayServicesInfo {
        private final String gpsAdid;
        /**
         * Boxed so that null (not known) stays distinct from false.
         */
        private final Boolean trackingEnabled;

        GooglePlayServicesInfo(String gpsAdid, Boolean trackingEnabled) {
            this.gpsAdid = gpsAdid;
            this.trackingEnabled = trackingEnabled;
        }

        String getGpsAdid() {
            return gpsAdid;
        }

        Boolean isTrackingEnabled() {
            return trackingEnabled;
        }
    }
}
