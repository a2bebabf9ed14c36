/*
 * Checks that the client initialised for the test application split "myapp/123456789" into an app
 * id and a sender id, kept the handler activity, and stored its credentials and ids in shared
 * preferences only in a form that decrypt turns back into the plain value. Also checks that init
 * refuses null arguments and an app id without exactly one slash.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initStoresCredentialsAndSplitsAppIdFromSenderId() {
        AdpPushClient client = AdpPushClient.get();
        assertEquals("myapp", client.getAppId());
        assertEquals("123456789", client.getSenderId());
        assertEquals(TestApp.HandlerActivity.class, client.getActivityClass());
        // Each pair is a preference key and its plain value. The stored string must differ from
        // the plain value yet decrypt back to it.
        for (String[] stored : new String[][]{{"username", "user"}, {"password", "pass"},
                {"applicationId", "myapp"}, {"senderId", "123456789"}}) {
            String value = client.getSharedPreferences().getString(stored[0], null);
            assertNotEquals(stored[1], value);
            assertEquals(stored[1], client.decrypt(value));
        }
    }

    @Test
    public void initRefusesMissingOrMalformedArguments() {
        // Resets the host state so init is called on a client that is not initialised.
        TestHost.reset();
        Context app = RuntimeEnvironment.getApplication();
        Class<?> activity = TestApp.HandlerActivity.class;
        assertThrows(IllegalArgumentException.class, () -> AdpPushClient.init(null, activity, "a/1", "k", "u", "p"));
        assertThrows(IllegalArgumentException.class, () -> AdpPushClient.init(app, null, "a/1", "k", "u", "p"));
        assertThrows(IllegalArgumentException.class, () -> AdpPushClient.init(app, activity, "a/1", "k", null, "p"));
        assertThrows(IllegalArgumentException.class, () -> AdpPushClient.init(app, activity, "a/1", "k", "u", null));
        assertThrows(IllegalArgumentException.class, () -> AdpPushClient.init(app, activity, null, "k", "u", "p"));
        // An app id with no slash, or with two, is refused, as are the null context, activity, app
        // id, username and password above.
        assertThrows(IllegalArgumentException.class, () -> AdpPushClient.init(app, activity, "a", "k", "u", "p"));
        assertThrows(IllegalArgumentException.class, () -> AdpPushClient.init(app, activity, "a/1/2", "k", "u", "p"));
    }
}
