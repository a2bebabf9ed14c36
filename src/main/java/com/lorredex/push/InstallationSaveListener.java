/*
 * Reacts to the outcome of saving the installation by updating the client's registration flags and
 * events, then starting the push service on success or asking for a backed-off retry on failure.
 */
package com.lorredex.push;

import model.PushModel;

import android.util.Log;

final class InstallationSaveListener implements PushModel.SaveListener {
    final SaveInstallationTask task;

    InstallationSaveListener(SaveInstallationTask task) {
        this.task = task;
    }

    /**
     * Clears the registering flag, resets the failure count and announces REGISTERED. It records
     * the installation in preferences, then either marks subscriptions dirty and restarts the
     * service or just starts it, as the task asks.
     */
    @Override
    public final void onSuccess() {
        this.task.client.registering = false;
        this.task.client.registeredOnce = true;
        AdpPushClient.failed_tries = 0;
        this.task.client.eventBus.post(AppState.REGISTERED);
        if (this.task.client.isNewInstall && this.task.client.onDeeplinkResponseListener != null) {
            this.task.client.getDeferredDeepLink();
        }
        // Cleared only after the deep-link check above, which requests a deferred deep link only
        // for a new install with a listener set.
        this.task.client.isNewInstall = false;
        this.task.client.getSharedPreferences().edit().putBoolean("chabokInstallation", true).apply();
        this.task.client.isLaunched = false;
        if (this.task.restartService) {
            AdpPushClient.get().makeSubsDirty();
            PushService.performAction(this.task.client.getApplicationContext(), "RESTART");
            return;
        }
        PushService.performAction(this.task.client.getApplicationContext(), "START");
    }

    /**
     * Marks the device unregistered, posts a disconnected status and a failed-installation event,
     * then lets the client schedule a backed-off retry.
     */
    @Override
    public final void onError(Throwable ex) {
        this.task.client.registering = false;
        this.task.client.registeredOnce = false;
        Log.e(AdpPushClient.TAG, new StringBuilder("Cannot save device, Reason: ").append(ex.getMessage()).toString(), ex);
        this.task.client.eventBus.post(ConnectionStatus.DISCONNECTED);
        this.task.client.eventBus.post(EventStatus.FailInstallationReq);
        this.task.client.retryRegistrationBackoff();
    }
}
