/*
 * Shared string and numeric constants for push handling, such as channel names, intent extra keys
 * and a request code.
 */
package com.lorredex.push;

public final class PushConstants {

	public static final String TAG = PushConstants.class.getName();

	/**
	 * Unlike the other members, not final and package-visible, so code in this package can change
	 * the host at runtime.
	 */
	static String serverHost = "push.service.example";

	public static final String DEFAULT_CHANNEL = "default";
	/**
	 * Built from DEFAULT_CHANNEL, giving "public/default".
	 */
	public static final String PUBLIC_CHANNEL = "public/" + DEFAULT_CHANNEL;

	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String ACTION_ID = "CHABOK_ACTION_ID";
	public static final String ACTION_URL = "CHABOK_ACTION_URL";
	public static final String ACTION_TITLE = "CHABOK_ACTION_TITLE";
	public static final String CHABOK_ACTION_BUTTON = "CHABOK_ACTION_BUTTON";
	public static final String CHABOK_DISMISS_NOTIFICATION = "CHABOK_DISMISS_NOTIFICATION";

	public static final String CLICK_URL = "clickUrl";
	public static final String CHK_HAS_DATA = "CHK_HAS_DATA";
	public static final String CHK_INFLUENCE = "CHK_INFLUENCE";
	public static final String CHK_USER_INFO = "CHK_USER_INFO";
	public static final String CHK_EVENT_PAYLOADS = "CHK_EVENT_PAYLOADS";

}
