/*
 * Saves a model off the main thread together with the client's beforeSend() value; the outcome
 * goes to a result forwarder rather than to this task.
 */
package com.lorredex.push;

import model.Installation;
import model.PushModel;

import android.os.AsyncTask;

final class UpdateInstallationTask extends AsyncTask<Void, Void, Boolean> {
    final AdpPushClient client;
    final Callback callback;
    final Installation installation;
    final PushModel model;

    UpdateInstallationTask(AdpPushClient client, PushModel model, Callback callback, Installation installation) {
        this.client = client;
        this.model = model;
        this.callback = callback;
        this.installation = installation;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        // The forwarder is handed the installation and callback to report to.
        this.model.save(new InstallationResultForwarder(this.client, this.callback, this.installation), this.client.beforeSend());
        // The result is always true and onPostExecute does nothing, so the caller learns the
        // outcome only through the forwarder.
        return true;
    }

    @Override
    protected final void onPostExecute(Boolean result) {
    }
}
