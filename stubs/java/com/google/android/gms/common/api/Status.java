package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status (a device service): the outcome of a call, successful
 * for status codes of 0 or less as in the real API.
 */
public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }
}
