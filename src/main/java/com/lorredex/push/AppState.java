package com.lorredex.push;

/**
 * Life-cycle steps of the client and the app, posted on the event bus.
 */
public enum AppState {
    INITIALIZED,
    LAUNCH,
    INSTALL,
    REGISTERING,
    REGISTERED,
    FOREGROUND,
    BACKGROUND,
    PROTECTED_GRANT_NEEDED
}
