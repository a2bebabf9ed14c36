package com.lorredex.push;

/**
 * Ignores the publish result; the caller is not told of success or failure.
 */
final class PublishCallback implements Callback<Boolean> {
    final PushServiceManager manager;

    PublishCallback(PushServiceManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onSuccess(Boolean data) {
    }

    @Override
    public final void onFailure(Throwable rx) {
    }
}
