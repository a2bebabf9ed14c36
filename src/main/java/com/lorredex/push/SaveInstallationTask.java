/*
 * Saves an installation with its properties off the main thread. It passes the client's
 * beforeSend() value and an InstallationSaveListener that handles the outcome.
 */
package com.lorredex.push;

import model.Installation;

import android.os.AsyncTask;

import java.util.HashMap;

final class SaveInstallationTask extends AsyncTask<Void, Void, Boolean> {
    final AdpPushClient client;
    final boolean restartService;
    final Installation installation;
    final HashMap props;

    SaveInstallationTask(AdpPushClient client, Installation installation, HashMap props, boolean restartService) {
        this.client = client;
        this.installation = installation;
        this.props = props;
        this.restartService = restartService;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        // Always returns true; success or failure reaches the listener, not this task's result.
        this.installation.save(this.props, new InstallationSaveListener(this), this.client.beforeSend());
        return true;
    }

    @Override
    protected final void onPostExecute(Boolean result) {
    }
}
