package com.lorredex.push;

import model.PushModel;

import android.util.Log;

/**
 * Applies the outcome of an installation save to the client and starts or restarts the push
 * service.
 */
final class InstallationSaveListener implements PushModel.SaveListener {
    final SaveInstallationTask val$task;

    InstallationSaveListener(SaveInstallationTask task) {
        this.val$task = task;
    }

    @Override
    public final void onSuccess() {
        this.val$task.this$0.registering = false;
        // The failure counter is reset only after a successful save.
        this.val$task.this$0.registeredOnce = true;
        AdpPushClient.failed_tries = 0;
        Object obj = this.val$task.val$installation.getId();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Device saved: ");
        stringBuilder.append(obj);
        this.val$task.this$0.eventBus.post(AppState.REGISTERED);
        // The deferred deep link is fetched only on a first install with a listener set, before
        // isNewInstall is cleared.
        if (this.val$task.this$0.isNewInstall && this.val$task.this$0.onDeeplinkResponseListener != null) {
            this.val$task.this$0.getDeferredDeepLink();
        }
        this.val$task.this$0.isNewInstall = false;
        this.val$task.this$0.getSharedPreferences().edit().putBoolean("chabokInstallation", true).apply();
        this.val$task.this$0.isLaunched = false;
        // On restart, subscriptions are marked dirty before the service restarts so that they get
        // sent again.
        if (this.val$task.val$restartService) {
            AdpPushClient.get().makeSubsDirty();
            PushService.performAction(this.val$task.this$0.getApplicationContext(), "RESTART");
            return;
        }
        PushService.performAction(this.val$task.this$0.getApplicationContext(), "START");
    }

    @Override
    public final void onError(Throwable ex) {
        this.val$task.this$0.registering = false;
        // A failed save clears registeredOnce, even if an earlier save had succeeded.
        this.val$task.this$0.registeredOnce = false;
        Log.e(AdpPushClient.TAG, new StringBuilder("Cannot save device, Reason: ").append(ex.getMessage()).toString(), ex);
        this.val$task.this$0.eventBus.post(ConnectionStatus.DISCONNECTED);
        this.val$task.this$0.eventBus.post(EventStatus.FailInstallationReq);
        // Retries with backoff; this runs after the failure events have been posted.
        this.val$task.this$0.retryRegistrationBackoff();
    }
}
