package config;

/**
 * Constants shared by every part of the client.
 */
public final class AppConstants {

    /** The one preferences file the client keeps its state in. */
    public static final String SHARED_PREFERENCES_NAME = "com.lorredex.push";

    /**
     * Private so the class is never instantiated.
     */
    private AppConstants() {
    }
}
