package com.lorredex.push;

import model.Installation;

import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Background task that saves the installation with the given properties; the outcome is reported
 * through InstallationSaveListener, not through this task's result.
 */
final class SaveInstallationTask extends AsyncTask<Void, Void, Boolean> {
    final AdpPushClient this$0;
    final boolean val$restartService;
    final Installation val$installation;
    final HashMap val$props;

    SaveInstallationTask(AdpPushClient this$0, Installation appConstants, HashMap hashMap, boolean z) {
        this.this$0 = this$0;
        this.val$installation = appConstants;
        this.val$props = hashMap;
        this.val$restartService = z;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        String str = AdpPushClient.TAG;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Saving installation ");
        stringBuilder.append(this.val$installation.getId());
        // The save listener gets this task so it can read the installation and the restart flag
        // once the save finishes.
        this.val$installation.save(this.val$props, new InstallationSaveListener(this), this.this$0.beforeSend());
        // Always true: this value only marks that the save was started, not that it succeeded.
        return Boolean.valueOf(true);
    }

    @Override
    protected final void onPostExecute(Boolean result) {
    }
}
