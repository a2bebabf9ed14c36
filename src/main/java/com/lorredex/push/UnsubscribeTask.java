/*
 * Unsubscribes from one topic over MQTT in the background, refreshes the manager's subscriptions
 * and reports the outcome to the callback.
 */
package com.lorredex.push;

import android.os.AsyncTask;

final class UnsubscribeTask extends AsyncTask<Void, Void, Boolean> {
    final Callback callback;
    final String eventName;
    final PushServiceManager manager;

    UnsubscribeTask(PushServiceManager manager, String eventName, Callback callback) {
        this.manager = manager;
        this.eventName = eventName;
        this.callback = callback;
    }

    /**
     * Failures reach onFailure on the background thread. Success reaches onSuccess with Boolean
     * true on the main thread through onPostExecute, giving one callback per run.
     */
    @Override
    protected final Boolean doInBackground(Void... params) {
        try {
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
        if (result) {
            this.callback.onSuccess(true);
        }
    }
}
