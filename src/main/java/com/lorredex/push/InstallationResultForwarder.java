/*
 * Adapts a model save result to a Callback: it posts the matching installation status on the
 * client's event bus first, then passes the installation or the error to the callback.
 */
package com.lorredex.push;

import model.PushModel;

final class InstallationResultForwarder implements PushModel.SaveListener {
	final AdpPushClient client;
	final Callback callback;
	final Object installation;

	InstallationResultForwarder(AdpPushClient client, Callback callback, Object installation) {
		this.client = client;
		this.callback = callback;
		this.installation = installation;
	}
	@Override
	public final void onSuccess() {
		 
		client.eventBus.post(EventStatus.InstallationSuccessfullySent);
		
		callback.onSuccess(installation);
	}
	
	@Override
	public final void onError(Throwable t) {
		 
		 client.eventBus.post(EventStatus.FailInstallationReq);
		 
		 callback.onFailure(t);
	}
}
