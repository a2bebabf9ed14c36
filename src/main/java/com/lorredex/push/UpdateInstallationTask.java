package com.lorredex.push;

import model.Installation;
import model.PushModel;

import android.os.AsyncTask;

/**
 * Background task that saves the push model and hands the outcome to InstallationResultForwarder.
 */
final class UpdateInstallationTask extends AsyncTask<Void, Void, Boolean> {
    final AdpPushClient this$0;
    final Callback val$clbk;
    final Installation val$installation;
    final PushModel val$model;

    UpdateInstallationTask(AdpPushClient this$0, PushModel pushModel, Callback callback, Installation appConstants) {
        this.this$0 = this$0;
        this.val$model = pushModel;
        this.val$clbk = callback;
        this.val$installation = appConstants;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        // The captured installation and callback are reached by the forwarder through this task.
        this.val$model.save(new InstallationResultForwarder(this.this$0, this.val$clbk, this.val$installation), this.this$0.beforeSend());
        // Always true, whatever the save later reports.
        return Boolean.valueOf(true);
    }

    @Override
    protected final void onPostExecute(Boolean result) {
    }
}
