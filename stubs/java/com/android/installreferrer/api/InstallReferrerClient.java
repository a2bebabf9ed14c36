package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

/**
 * Stand-in for the Play install referrer library's InstallReferrerClient (an app-store service).
 * No app store is here, so the service is unavailable unless a test has given it referrer details
 * with setReferrerForTest; then a connection succeeds and getInstallReferrer returns them. The
 * listener is told at once, on the calling thread.
 */
public class InstallReferrerClient {
    private static volatile ReferrerDetails referrerForTest;

    private boolean connected;

    private InstallReferrerClient() {
    }

    /** The response codes of a connection attempt that this stand-in answers, as in the real library. */
    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;

        private InstallReferrerResponse() {
        }
    }

    public static final class Builder {
        Builder() {
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored; the real build throws IllegalArgumentException for a null one.
        return new Builder();
    }

    /** Gives the service referrer details to answer with; null takes them away again. */
    public static void setReferrerForTest(ReferrerDetails details) {
        referrerForTest = details;
    }

    public void startConnection(InstallReferrerStateListener listener) {
        connected = referrerForTest != null;
        listener.onInstallReferrerSetupFinished(connected
                ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
    }

    public void endConnection() {
        connected = false;
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        ReferrerDetails details = referrerForTest;
        if (!connected || details == null) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        return details;
    }
}
