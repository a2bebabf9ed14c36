package com.lorredex.push;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the parts of the Android host that tests need: the process-wide singletons start afresh for
 * each test (Robolectric keeps one class loader, so statics outlive a test), and waiting runs the main
 * looper as the host would.
 */
public final class TestHost {

    public static final String API_KEY = "test-api-key";

    /**
     * Keyed by class name, so each service is created once and then gets every later start
     * command.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
    /**
     * Keeps rising across tests, since reset leaves it alone.
     */
    private static int startId;

    static void reset() {
        services.clear();
        running.clear();
        // The previous client is disconnected before the reference is dropped.
        if (PushServiceManager.instanceClient != null) {
            PushServiceManager.instanceClient.disconnectExistingClient();
            PushServiceManager.instanceClient = null;
        }
        for (Class<?> c : new Class<?>[]{AdpPushClient.class, PushServiceManager.class, EventDispatcher.class,
                ForegroundManager.class, EventBus.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only static fields of the class's own type, the singletons, are cleared. Other
                // statics, such as counters, keep their values.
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

    /**
     * Delivers each started service intent as Android does: the service is created once, shows as
     * running, and gets every start command.
     */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains the queue, so services started by a service are run in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = intent.getComponent();
                running.add(info);
                // Code that looks up running services sees every service created here.
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper and the started services until the condition holds, failing after 20 s. */
    public static void await(String what, BooleanSupplier condition) {
        // counted in steps: the sandbox's clock stands still while the main looper is paused
        for (int step = 0; !condition.getAsBoolean(); step++) {
            // 1000 steps of at least 20 ms each come to about 20 s.
            if (step == 1000) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            try {
                // Gives background threads, such as the broker connection and the server, time to
                // make progress between steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
