package com.lorredex.push.example;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.Callback;
import com.lorredex.push.ConnectionStatus;
import com.lorredex.push.TestHost;
import com.lorredex.push.server.PushServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Plays Android's part for the example app under Robolectric, against the push server stand-in: opens
 * the app's activity, runs the services the library starts, then prints the installation id and the
 * connection status the app reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    @Test
    public void run() {
        // The server gets the same key the app hands to init, and starts before the activity
        // resumes so the registration has something to reach.
        PushServerStandIn.start(ExampleApp.API_KEY);
        Robolectric.buildActivity(ExampleApp.MainActivity.class).setup();

        AdpPushClient client = AdpPushClient.get();
        // A one-element array lets the anonymous callback store the value the polling lambda
        // reads.
        final ConnectionStatus[] status = new ConnectionStatus[1];
        final Callback<ConnectionStatus> read = new Callback<ConnectionStatus>() {
            @Override
            public void onSuccess(ConnectionStatus value) {
                status[0] = value;
            }

            @Override
            public void onFailure(Throwable t) {
            }
        };
        // Each round asks for the status again and stops once it reads CONNECTED. If the callback
        // answers later, a round can still see the previous value.
        TestHost.await("the connection", () -> {
            client.getStatus(read);
            return status[0] == ConnectionStatus.CONNECTED;
        });
        System.out.println("installation id: " + client.getInstallationId());
        System.out.println("connection status: " + status[0]);
    }
}
