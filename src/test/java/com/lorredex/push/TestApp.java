package com.lorredex.push;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** The app under test: initialises the client in onCreate, as an app does. */
public class TestApp extends Application {

    public static class HandlerActivity extends Activity {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Clears the previous test's singletons before init builds new ones.
        TestHost.reset();
        // A device has an ANDROID_ID, and Android lists BouncyCastle (which takes any PBE salt length)
        // right after Conscrypt, ahead of the JVM's SunJCE.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // getProviders is 0-based and insertProviderAt is 1-based, so index 1 and position 2 are
        // the same slot.
        if (!"BC".equals(Security.getProviders()[1].getName())) {
            Security.removeProvider("BC");
            Security.insertProviderAt(new BouncyCastleProvider(), 2);
        }
        AdpPushClient.init(this, HandlerActivity.class, "myapp/123456789", TestHost.API_KEY, "user", "pass");
    }
}
