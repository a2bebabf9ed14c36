package com.lorredex.push.example;

import android.app.Activity;
import android.app.Application;

import com.lorredex.push.AdpPushClient;

/**
 * A short app using the library: it initialises the client in onCreate and registers its user; the
 * registration runs once MainActivity is in the foreground.
 */
public class ExampleApp extends Application {

    static final String API_KEY = "example-api-key";

    /** The activity that notifications open. */
    public static class MainActivity extends Activity {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // super.onCreate comes first; init then sets up the client before any activity of the app
        // resumes.
        AdpPushClient.init(this, MainActivity.class, "myapp/123456789", API_KEY, "user", "pass");
        // This only asks for registration; per the class comment it runs once MainActivity reaches
        // the foreground.
        AdpPushClient.get().register("user1");
    }
}
