package com.android.installreferrer.api;

/**
 * Stand-in for the Play install referrer library's InstallReferrerStateListener (an app-store
 * service): told how a connection attempt of InstallReferrerClient ended.
 */
public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    /**
     * Never called in these stubs.
     */
    void onInstallReferrerServiceDisconnected();
}
