package com.lorredex.push;

import android.os.AsyncTask;

/**
 * Unsubscribes from an event off the main thread and then refreshes the subscription list.
 */
final class UnsubscribeTask extends AsyncTask<Void, Void, Boolean> {
    final Callback val$callback;
    final String val$eventName;
    final PushServiceManager this$0;

    UnsubscribeTask(PushServiceManager this$0, String str, Callback callback) {
        this.this$0 = this$0;
        this.val$eventName = str;
        this.val$callback = callback;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        try {
            PushServiceManager.instanceClient.mqttClient.unsubscribe(this.val$eventName);
            PushServiceManager.refreshSubscriptions(this.this$0);
            return Boolean.valueOf(true);
        } catch (Exception e) {
            String str = PushServiceManager.LOG_TAG;
            // Called on the background thread; the callback must tolerate that.
            this.val$callback.onFailure(e);
            return Boolean.valueOf(false);
        }
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        // False means onFailure was already called, so only success is reported here.
        if (result.booleanValue()) {
            this.val$callback.onSuccess(Boolean.valueOf(true));
        }
    }
}
