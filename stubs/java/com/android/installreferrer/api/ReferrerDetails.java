package com.android.installreferrer.api;

import android.os.Bundle;

/**
 * Stand-in for the Play install referrer library's ReferrerDetails (an app-store service): the
 * referrer of this install, read from a Bundle with the keys the real library uses.
 */
public class ReferrerDetails {
    private final Bundle details;

    public ReferrerDetails(Bundle details) {
        this.details = details;
    }

    public String getInstallReferrer() {
        return details.getString("install_referrer");
    }

    public long getReferrerClickTimestampSeconds() {
        return details.getLong("referrer_click_timestamp_seconds");
    }

    public long getInstallBeginTimestampSeconds() {
        return details.getLong("install_begin_timestamp_seconds");
    }
}
