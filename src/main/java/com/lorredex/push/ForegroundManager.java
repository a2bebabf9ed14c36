package com.lorredex.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the activities of the Application to tell whether the app is in the foreground. An
 * activity resuming brings the app to the foreground; when an activity pauses and no other one
 * resumes within a short delay, the app has gone to the background. Listeners hear of each change.
 */
public class ForegroundManager implements Application.ActivityLifecycleCallbacks {

    /**
     * This is in milliseconds: a pause may go this long without a resume before the app counts as
     * background. The delay bridges one activity pausing and the next resuming.
     */
    static final long BACKGROUND_DELAY = 500;
    private static final String TAG = ForegroundManager.class.getName();

    private static ForegroundManager instance;

    /**
     * The main looper runs the delayed check on the thread that delivers lifecycle callbacks, so
     * foreground and paused need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets a listener add another while listeners are being notified, without a
     * ConcurrentModificationException.
     */
    private final List<AppListener> listeners = new CopyOnWriteArrayList<AppListener>();
    private boolean foreground = false;
    private boolean paused = true;
    private String activeActivityClassName;
    private Runnable backgroundCheck;

    /**
     * The one manager of the application the context belongs to; made and registered on first use.
     */
    public static synchronized ForegroundManager get(Context context) {
        // Only the first caller's context is used; later contexts are ignored.
        if (instance == null) {
            instance = new ForegroundManager();
            Context app = context.getApplicationContext();
            if (app instanceof Application) {
                ((Application) app).registerActivityLifecycleCallbacks(instance);
            } else {
                // The manager is still returned, but with no callbacks it never leaves the
                // background.
                Log.w(TAG, "No Application to follow activities of: " + app);
            }
        }
        return instance;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isBackground() {
        return !foreground;
    }

    /**
     * The class name of the activity last resumed while the app is in the foreground; null in the
     * background.
     */
    public String getActiveActivityClassName() {
        return activeActivityClassName;
    }

    public void addListener(AppListener listener) {
        listeners.add(listener);
    }

    public void removeListeners() {
        listeners.clear();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        // Listeners hear only the change from background to foreground, not every resume.
        boolean wasBackground = !foreground;
        foreground = true;
        activeActivityClassName = activity.getClass().getName();
        // A resume within the delay cancels the pending check, so moving between activities never
        // reports background.
        if (backgroundCheck != null) {
            handler.removeCallbacks(backgroundCheck);
            backgroundCheck = null;
        }
        if (wasBackground) {
            Log.i(TAG, "Became foreground with " + activeActivityClassName);
            for (AppListener listener : listeners) {
                listener.onBecameForeground(activity.getClass());
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        // Only the latest pause's check survives. For example, two pauses 300 ms apart go to
        // background 500 ms after the second, if nothing resumes.
        if (backgroundCheck != null) {
            handler.removeCallbacks(backgroundCheck);
        }
        backgroundCheck = new Runnable() {
            @Override
            public void run() {
                backgroundCheck = null;
                // Both must hold: foreground false means the change was already reported, and
                // paused false means an activity is showing.
                if (foreground && paused) {
                    foreground = false;
                    activeActivityClassName = null;
                    Log.i(TAG, "Became background");
                    for (AppListener listener : listeners) {
                        listener.onBecameBackground();
                    }
                }
            }
        };
        handler.postDelayed(backgroundCheck, BACKGROUND_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
