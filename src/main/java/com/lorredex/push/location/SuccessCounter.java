/*
 * Counts successful Status results and fires one callback when exactly maxCount of them have
 * succeeded. Each check registers a callback on one PendingResult.
 */
package com.lorredex.push.location;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class SuccessCounter {
    final int maxCount;
    int successCount = 0;
    final SuccessCallback callback;

    public SuccessCounter(int maxCount, SuccessCallback callback) {
        this.maxCount = maxCount;
        this.callback = callback;
    }

    public final void check(PendingResult<Status> result) {
        result.setResultCallback(new ResultCallback<Status>() {
            @Override
            public final void onResult(@NonNull Status status) {
                // Failures are not counted, and equality means extra successes do not fire again.
                // A maxCount of 0 never fires.
                if (status.isSuccess() && ++successCount == maxCount) {
                    callback.onSuccess();
                }
            }
        });
    }
}
