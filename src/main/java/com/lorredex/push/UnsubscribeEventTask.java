package com.lorredex.push;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Despite the "Subscribing" log text, the body unsubscribes the event and then refreshes
 * subscriptions.
 */
final class UnsubscribeEventTask extends AsyncTask<Void, Void, Boolean> {
    final Callback val$callback;
    final String val$eventName;
    final PushServiceManager this$0;

    UnsubscribeEventTask(PushServiceManager this$0, String str, Callback callback) {
        this.this$0 = this$0;
        this.val$eventName = str;
        this.val$callback = callback;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        try {
            String str = PushServiceManager.LOG_TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Subscribing on event ");
            stringBuilder.append(this.val$eventName);
            Log.d(str, stringBuilder.toString());
            PushServiceManager.instanceClient.mqttClient.unsubscribe(this.val$eventName);
            PushServiceManager.refreshSubscriptions(this.this$0);
            return Boolean.valueOf(true);
        } catch (Exception e) {
            String str2 = PushServiceManager.LOG_TAG;
            // Failure is reported from the background thread, while success comes later on the
            // main thread in onPostExecute.
            this.val$callback.onFailure(e);
            return Boolean.valueOf(false);
        }
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        // A false result was already reported in doInBackground, so nothing is done here for it.
        if (result.booleanValue()) {
            // Success is delivered as the string "true", not as a Boolean like the sister task.
            this.val$callback.onSuccess("true");
        }
    }
}
