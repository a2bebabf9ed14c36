package com.lorredex.push.location;

/**
 * How precise the requested location updates are.
 */
public enum LocationAccuracy {
    /**
     * Ordered from most to least precise.
     */
    HIGH,
    MEDIUM,
    LOW
}
