package com.lorredex.push;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads the Play install referrer once, retrying up to two times at 3-second intervals, and
 * reports it to the listener.
 */
final class InstallReferrerFetcher implements InstallReferrerStateListener {
    private final InstallReferrerListener callback;
    private InstallReferrerClient client;
    private final Context context;
    private final AtomicBoolean referrerRead;
    private int retryCount;
    private Timer timer = new Timer();

    public InstallReferrerFetcher(Context context, InstallReferrerListener referrerCallback) {
        this.context = context;
        this.callback = referrerCallback;
        this.referrerRead = new AtomicBoolean(false);
        // The first connection runs on the timer thread at once, not on the caller's thread.
        this.timer.schedule(new TimerTask() {
            @Override
            public final void run() {
                InstallReferrerFetcher.this.startConnection();
            }
        }, 0);
        // Set after scheduling; the task could start before this line, but the field already holds
        // its default of zero.
        this.retryCount = 0;
    }

    /**
     * Any existing client is restarted in place; a new client is built only when that fails or
     * there is none.
     */
    public final void startConnection() {
        String str;
        StringBuilder stringBuilder;
        if (this.client != null) {
            try {
                // Reflection avoids a compile-time dependency on the listener-free method; this
                // call passes no listener.
                ReflectionHelper.invokeMethod(this.client, "startConnection");
                return;
            } catch (Exception e) {
                str = PushConstants.TAG;
                stringBuilder = new StringBuilder();
                stringBuilder.append("Call to Play startConnection error: ");
                stringBuilder.append(e.getMessage());
            }
        }
        // Releases the failed client before building a new one, so no two connections are open at
        // once.
        closeClient();
        // Once the referrer has been delivered, no new connection is made.
        if (this.referrerRead.get()) {
            str = PushConstants.TAG;
        } else if (this.context == null) {
        } else {
            String str2;
            try {
                this.client = InstallReferrerClient.newBuilder(this.context).build();
                this.client.startConnection(this);
            } catch (Exception ex) {
                str2 = PushConstants.TAG;
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append("startConnection error (");
                stringBuilder2.append(ex.getMessage());
                stringBuilder2.append(") thrown by (");
                stringBuilder2.append(ex.getClass().getCanonicalName());
                stringBuilder2.append(")");
            }
        }
    }

    /**
     * Ends the connection through reflection and always clears the field, even when ending fails.
     */
    private void closeClient() {
        String str;
        StringBuilder stringBuilder;
        if (this.client == null) {
            return;
        }
        try {
            ReflectionHelper.invokeMethod(this.client, "endConnection");
            str = PushConstants.TAG;
        } catch (Exception e) {
            str = PushConstants.TAG;
            stringBuilder = new StringBuilder();
            stringBuilder.append("closeReferrerClient error ");
            stringBuilder.append(e.getMessage());
            stringBuilder.append("thrown by ");
            stringBuilder.append(e.getClass().getCanonicalName());
        }
        this.client = null;
    }

    /**
     * Codes -1, 1 and 3 and a RemoteException retry; 2 and unknown codes close without retrying; 0
     * delivers the referrer.
     */
    public final void onInstallReferrerSetupFinished(int responseCode) {
        String str;
        StringBuilder stringBuilder;
        boolean retry = false;
        switch (responseCode) {
            case -1:
                str = PushConstants.TAG;
                retry = true;
                break;
            case 0:
                try {
                    ReferrerDetails referrerDetails = this.client.getInstallReferrer();
                    String referrer = referrerDetails.getInstallReferrer();
                    long referrerClickTime = referrerDetails.getReferrerClickTimestampSeconds();
                    this.callback.onInstallReferrerRead(referrer, referrerClickTime, referrerDetails.getInstallBeginTimestampSeconds());
                    // The flag is set only after the callback returns; if the callback throws, it
                    // stays false.
                    this.referrerRead.set(true);
                    this.timer.cancel();
                    str = PushConstants.TAG;
                    break;
                } catch (RemoteException e) {
                    str = PushConstants.TAG;
                    stringBuilder = new StringBuilder();
                    stringBuilder.append("Couldn't get install referrer from client (");
                    stringBuilder.append(e.getMessage());
                    stringBuilder.append("). Retrying...");
                    retry = true;
                    break;
                }
            case 1:
                str = PushConstants.TAG;
                retry = true;
                break;
            // This code gets no retry, so a device reporting it never delivers a referrer.
            case 2:
                str = PushConstants.TAG;
                break;
            case 3:
                str = PushConstants.TAG;
                retry = true;
                break;
            default:
                str = PushConstants.TAG;
                stringBuilder = new StringBuilder();
                stringBuilder.append("Unexpected response code of install referrer response: ");
                stringBuilder.append(responseCode);
                stringBuilder.append(". Closing connection");
                break;
        }
        if (retry) {
            scheduleRetry();
        } else {
            closeClient();
        }
    }

    public final void onInstallReferrerServiceDisconnected() {
        String str = PushConstants.TAG;
        scheduleRetry();
    }

    /**
     * retryCount + 1 > 2 allows at most two retries after the first attempt.
     */
    private void scheduleRetry() {
        String str;
        if (this.referrerRead.get()) {
            str = PushConstants.TAG;
            closeClient();
        } else if (this.retryCount + 1 > 2) {
            str = PushConstants.TAG;
            closeClient();
            this.timer.cancel();
        } else {
            this.retryCount++;
            String str2 = PushConstants.TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Retry number ");
            stringBuilder.append(this.retryCount);
            stringBuilder.append(" to connect to install referrer API");
            this.timer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    InstallReferrerFetcher.this.startConnection();
                }
            }, 3000L);
        }
    }
}
