/*
 * Removes the MQTT subscription for one event name in the background, then refreshes the manager's
 * subscriptions and reports to the callback.
 */
package com.lorredex.push;

import android.os.AsyncTask;
import android.util.Log;

final class UnsubscribeEventTask extends AsyncTask<Void, Void, Boolean> {
    final Callback callback;
    final String eventName;
    final PushServiceManager manager;

    UnsubscribeEventTask(PushServiceManager manager, String eventName, Callback callback) {
        this.manager = manager;
        this.eventName = eventName;
        this.callback = callback;
    }

    /**
     * On failure, onFailure runs on the background thread and false is returned. On success,
     * onSuccess later receives the string "true" on the main thread.
     */
    @Override
    protected final Boolean doInBackground(Void... params) {
        try {
            String str = PushServiceManager.LOG_TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Subscribing on event ");
            stringBuilder.append(this.eventName);
            Log.d(str, stringBuilder.toString());
            PushServiceManager.instanceClient.mqttClient.unsubscribe(this.eventName);
            PushServiceManager.refreshSubscriptions(this.manager);
            return true;
        } catch (Exception e) {
            this.callback.onFailure(e);
            return false;
        }
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        // Only success is reported here, since failure was already reported in the background, so
        // the callback gets one call per run.
        if (result) {
            this.callback.onSuccess("true");
        }
    }
}
