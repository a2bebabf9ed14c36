package com.lorredex.push;

/**
 * Event posted on the bus when the app badge count is set.
 */
public class BadgeUpdate {
    private final int count;

    public BadgeUpdate(int count) {
        // Stored as given with no range check, so zero or negative counts pass through.
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
