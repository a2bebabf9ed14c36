package com.lorredex.push;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/**
 * Plays the parts of the Android host that tests need: the process-wide singletons start afresh for
 * each test (Robolectric keeps one class loader, so statics outlive a test), and waiting runs the main
 * looper as the host would.
 */
final class TestHost {

    static final String API_KEY = "test-api-key";

    static void reset() {
        if (PushServiceManager.instanceClient != null) {
            PushServiceManager.instanceClient.disconnectExistingClient();
            PushServiceManager.instanceClient = null;
        }
        for (Class<?> c : new Class<?>[]{AdpPushClient.class, PushServiceManager.class, EventDispatcher.class,
                ForegroundManager.class, EventBus.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    try {
                        f.setAccessible(true);
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, failing after 20 s. */
    static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
