/*
 * Lets the app decide whether to launch a received deep link URI.
 */
package com.lorredex.push;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
	
	public boolean launchReceivedDeeplink(Uri uri);
	
}
