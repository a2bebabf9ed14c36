package com.lorredex.push;

/**
 * Told when the app comes to the foreground (with the class of the resumed activity) and when it
 * goes to the background.
 */
public interface AppListener {

    /**
     * activity is the class of the activity whose resume brought the app to the foreground.
     */
    void onBecameForeground(Class activity);

    void onBecameBackground();
}
