package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging (a device service): the scope under
 * which InstanceID makes GCM tokens.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
