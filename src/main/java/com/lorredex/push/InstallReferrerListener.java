/*
 * Callback that receives install referrer data and its click and install timestamps.
 */
package com.lorredex.push;

public interface InstallReferrerListener {
	
	public void onInstallReferrerRead(String referrerData, long timestampClick, long timestampInstall);
	
}
