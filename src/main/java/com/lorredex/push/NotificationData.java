/*
 * Immutable bundle of a notification intent, the owning client and two flags, canNotify and
 * canceled, fixed at construction and exposed through getters.
 */
package com.lorredex.push;

import android.content.Intent;

public final class NotificationData {
	
	private Intent intent;
	private AdpPushClient client;

	private boolean canNotify, canceled;
	
	public NotificationData(
			AdpPushClient client, 
			Intent notifBundle, 
			boolean canNotify, 
			boolean canceled
			) {
		this.intent = notifBundle;
		this.client = client;
		this.canNotify = canNotify;
		this.canceled = canceled;
	}
	
	public final Intent getIntent() {
		return intent;
	}
	
	public final AdpPushClient getClient() {
		return client;
	}
	
	public final boolean isCanNofity() {
		return canNotify;
	}
	
	public final boolean isCanceled() {
		return canceled;
	}
	
}
