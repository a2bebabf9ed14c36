/*
 * Fetches the install referrer through the Play Install Referrer client and passes the referrer
 * string, click time and install-begin time to the listener. The constructor schedules the first
 * connection attempt at once on a Timer thread. The service's setup and disconnect callbacks then
 * decide whether to retry after 3 seconds or to close the client. Retries are capped, and a
 * successful read cancels the timer so no further attempts run.
 */
package com.lorredex.push;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

final class InstallReferrerFetcher implements InstallReferrerStateListener {
    private final InstallReferrerListener callback;
    private InstallReferrerClient client;
    private final Context context;
    /**
     * Set once the referrer has been delivered; after that, retries only close the client and no
     * new client is built.
     */
    private final AtomicBoolean referrerRead;
    /**
     * Counts retries scheduled so far. scheduleRetry allows two, so there are at most three
     * connection attempts, whether failures come from setup codes or disconnects.
     */
    private int retryCount;
    private Timer timer = new Timer();

    public InstallReferrerFetcher(Context context, InstallReferrerListener referrerCallback) {
        this.context = context;
        this.callback = referrerCallback;
        this.referrerRead = new AtomicBoolean(false);
        this.timer.schedule(new TimerTask() {
            @Override
            public final void run() {
                InstallReferrerFetcher.this.startConnection();
            }
        }, 0);
        this.retryCount = 0;
    }

    /**
     * First tries a no-argument startConnection on any existing client through reflection. Only if
     * that throws is the client closed and a new one built with this object as listener, and only
     * while the referrer is still unread. Build errors are swallowed.
     */
    public final void startConnection() {
        if (this.client != null) {
            try {
                ReflectionHelper.invokeMethod(this.client, "startConnection");
                return;
            } catch (Exception e) {
            }
        }
        closeClient();
        if (!this.referrerRead.get() && this.context != null) {
            try {
                this.client = InstallReferrerClient.newBuilder(this.context).build();
                this.client.startConnection(this);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * endConnection is called by reflection and any failure is ignored; the field is cleared
     * either way.
     */
    private void closeClient() {
        if (this.client == null) {
            return;
        }
        try {
            ReflectionHelper.invokeMethod(this.client, "endConnection");
        } catch (Exception e) {
        }
        this.client = null;
    }

    /**
     * Codes -1, 1 and 3, and a RemoteException while reading, schedule a retry. Code 0 reads and
     * delivers the referrer. Code 2 and unknown codes close the client without retrying.
     */
    public final void onInstallReferrerSetupFinished(int responseCode) {
        boolean retry = false;
        switch (responseCode) {
            case -1:
                retry = true;
                break;
            case 0:
                try {
                    ReferrerDetails referrerDetails = this.client.getInstallReferrer();
                    String referrer = referrerDetails.getInstallReferrer();
                    long referrerClickTime = referrerDetails.getReferrerClickTimestampSeconds();
                    this.callback.onInstallReferrerRead(referrer, referrerClickTime, referrerDetails.getInstallBeginTimestampSeconds());
                    this.referrerRead.set(true);
                    // Cancelling the timer drops any pending retry; since retry stays false, the
                    // client is closed below.
                    this.timer.cancel();
                    break;
                } catch (RemoteException e) {
                    retry = true;
                    break;
                }
            case 1:
                retry = true;
                break;
            case 2:
                break;
            case 3:
                retry = true;
                break;
            default:
                break;
        }
        if (retry) {
            scheduleRetry();
        } else {
            closeClient();
        }
    }

    public final void onInstallReferrerServiceDisconnected() {
        scheduleRetry();
    }

    /**
     * Example: the first failure moves retryCount from 0 to 1 and schedules a retry in 3000 ms.
     * The third failure finds 2+1 > 2, so it closes the client and cancels the timer for good.
     */
    private void scheduleRetry() {
        if (this.referrerRead.get()) {
            closeClient();
        } else if (this.retryCount + 1 > 2) {
            closeClient();
            this.timer.cancel();
        } else {
            this.retryCount++;
            this.timer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    InstallReferrerFetcher.this.startConnection();
                }
            }, 3000L);
        }
    }
}
