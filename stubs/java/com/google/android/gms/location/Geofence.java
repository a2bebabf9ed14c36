/*
 * Stand-in for Google Play services' location API (a device service that cannot be had here),
 * written from its callers: a geofence as a geofence event names it, by its request id.
 */
package com.google.android.gms.location;

/**
 * A geofence, known by the request id it was added with.
 */
public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;

    String getRequestId();

    /**
     * Builds a geofence with a request id.
     */
    final class Builder {
        private String requestId;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Geofence build() {
            // The real build also requires a region, an expiry and transitions.
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            final String id = requestId;
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return id;
                }
            };
        }
    }
}
