package com.lorredex.push;

import android.app.Activity;
import android.app.Application;

/** The app under test: initialises the client in onCreate, as an app does. */
public class TestApp extends Application {

    public static class HandlerActivity extends Activity {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TestHost.reset();
        AdpPushClient.init(this, HandlerActivity.class, "myapp/123456789", TestHost.API_KEY, "user", "pass");
    }
}
