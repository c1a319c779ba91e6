package com.tordebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, standing in for the phone: does the host's part (Android, the server, the other user)
 * through TestApp and runs the app against the stand-ins for a few seconds. Run it with
 * `mvn -q test -Dtest=Start`; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test public void start() throws Exception {
        try (TestApp t = new TestApp()) {
            t.server.addMessage(1, "Bob", "Hi! Here is the photo from Saturday", "saturday.jpg", new byte[20000]);
            t.server.addMessage(1, "Bob", "Call me when you can", null, null);
            MainActivity.Bridge page = t.open(null);
            System.out.println("page: " + shadowOf(t.web()).getLastLoadedUrl());
            System.out.println("sign in: " + page.signIn(t.server.url(), t.token, "personal", t.uid, "Ann"));
            t.screen.pause().stop();   // the user leaves the app
            t.runService();
            t.server.addMessage(1, "Bob", "Are you there?", null, null);
            Thread.sleep(4000);
            System.out.println("info: " + page.info());
            for (Notification n : shadowOf(t.nm).getAllNotifications())
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
