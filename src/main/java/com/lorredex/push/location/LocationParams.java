/*
 * Immutable bundle of accuracy level, update interval and distance for location requests, built
 * through the nested Builder. Three shared presets trade precision for fewer updates, from
 * NAVIGATION down to LAZY. Instances compare by value, so a params object can be matched against a
 * preset with equals.
 */
package com.lorredex.push.location;

public final class LocationParams {

    /**
     * Highest accuracy, zero distance and the shortest interval of the three presets.
     */
    public static final LocationParams NAVIGATION = new Builder()
            .setAccuracy(LocationAccuracy.HIGH)
            .setDistance(0f)
            .setInterval(500).build();

    /**
     * Holds the same three values as a fresh Builder's defaults, so new Builder().build() equals
     * this preset.
     */
    public static final LocationParams BEST_EFFORT = new Builder()
            .setAccuracy(LocationAccuracy.MEDIUM)
            .setDistance(150f)
            .setInterval(2500).build();

    public static final LocationParams LAZY = new Builder()
            .setAccuracy(LocationAccuracy.LOW)
            .setDistance(500f)
            .setInterval(5000).build();

    private long interval;
    private float distance;
    private LocationAccuracy accuracy;

    LocationParams(LocationAccuracy accuracy, long interval, float distance) {

        this.interval = interval;
        this.distance = distance;
        this.accuracy = accuracy;
    }

    public final long getInterval() {
        return interval;
    }

    public final float getDistance() {
        return distance;
    }

    public final LocationAccuracy getAccuracy() {
        return accuracy;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LocationParams)) return false;

        LocationParams that = (LocationParams) o;

        // Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f, unlike the
        // == operator.
        return Float.compare(that.distance, distance) == 0 && interval == that.interval && accuracy == that.accuracy;
    }

    @Override
    public final int hashCode() {
        int result = (int) (interval ^ (interval >>> 32));
        // Zero distance hashes to 0. -0.0f takes this branch too because it == +0.0f, so both
        // zeros give the same hash.
        result = 31 * result + (distance != +0.0f ? Float.floatToIntBits(distance) : 0);
        result = 31 * result + accuracy.hashCode();
        return result;
    }

    /**
     * Nothing is validated, and build can be called repeatedly to get a new params object from the
     * current values each time. A null accuracy would make hashCode throw later.
     */
    public static class Builder {
        private LocationAccuracy accuracy = LocationAccuracy.MEDIUM;
        private long interval = 2500;
        private float distance = 150f;

        public Builder setAccuracy(LocationAccuracy accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public Builder setInterval(long interval) {
            this.interval = interval;
            return this;
        }

        public Builder setDistance(float distance) {
            this.distance = distance;
            return this;
        }

        public LocationParams build() {
            return new LocationParams(accuracy, interval, distance);
        }
    }
}
