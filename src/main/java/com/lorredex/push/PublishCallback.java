package com.lorredex.push;

/**
 * Only logs the publish result; the caller is not told of success or failure.
 */
final class PublishCallback implements Callback<Boolean> {
    final PushServiceManager this$0;

    PublishCallback(PushServiceManager this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onSuccess(Boolean data) {
        String str = PushServiceManager.LOG_TAG;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("publishReliably success ");
        stringBuilder.append(data);
    }

    @Override
    public final void onFailure(Throwable rx) {
        String str = PushServiceManager.LOG_TAG;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("publishReliably failed ");
        stringBuilder.append(rx.getMessage());
    }
}
