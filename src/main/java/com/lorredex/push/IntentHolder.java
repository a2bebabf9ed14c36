/*
 * Immutable wrapper that carries an Intent, for example as an event payload.
 */
package com.lorredex.push;

import android.content.Intent;

public final class IntentHolder {
	
	private Intent intent;
	
	public IntentHolder(Intent intent) {
		this.intent = intent;
	}
	
	public final Intent getIntent() {
		return intent;
	}
	
}
