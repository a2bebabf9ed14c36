package android.support.v4.app;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Stand-in for the Android support library's NotificationManagerCompat (served only by Google's
 * repository): hands on to the platform NotificationManager.
 */
public final class NotificationManagerCompat {
    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /** Before API 24 the platform cannot tell, and notifications count as enabled. */
    public boolean areNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= 24) {
            return manager.areNotificationsEnabled();
        }
        // Unlike the library, no app-ops check on API 19–23.
        return true;
    }

    public void cancel(int id) {
        manager.cancel(id);
    }
}
