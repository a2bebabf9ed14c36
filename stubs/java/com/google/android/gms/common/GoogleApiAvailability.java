package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Google Play services' GoogleApiAvailability (a device service): the device has Play
 * services when the package com.google.android.gms is installed, as on a phone. InstanceID and
 * GcmPubSub ask this class too.
 */
public class GoogleApiAvailability {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;

    private static final String PACKAGE_NAME = "com.google.android.gms";

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            // The version is not checked, so SERVICE_VERSION_UPDATE_REQUIRED never comes back
            // here.
            context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** The error a user can fix by installing Play services, the only one this stand-in answers. */
    public boolean isUserResolvableError(int errorCode) {
        // The real one also treats SERVICE_VERSION_UPDATE_REQUIRED as resolvable.
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    /** A dialog telling the user that Play services are missing; null for other errors. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (!isUserResolvableError(errorCode)) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("This app needs Google Play services, which are missing from your device.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
