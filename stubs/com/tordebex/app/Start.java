package com.tordebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tordebex.stubs.DocumentsStandIn;
import com.tordebex.stubs.KeyStoreStandIn;
import com.tordebex.stubs.MediaStoreStandIn;
import com.tordebex.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start, standing in for the phone: does the host's part (Android, the server, the other user)
 * and runs the app against the stand-ins for a few seconds. Run it with `mvn -q test -Dtest=Start`;
 * it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test public void start() throws Exception {
        KeyStoreStandIn.install();
        MediaStoreStandIn.install();
        DocumentsStandIn.install();
        ServerStandIn server = new ServerStandIn();
        Application app = RuntimeEnvironment.getApplication();
        try {
            server.addChat(1, "Bob", false);
            server.addMessage(1, "Bob", "Hi! Here is the photo from Saturday", "saturday.jpg", new byte[20000]);
            server.addMessage(1, "Bob", "Call me when you can", null, null);
            String token = server.issueToken(7);
            shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);   // the user allows notifications
            SyncService.prefs(app).edit().putString("server", server.url()).apply();

            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            WebView web = (WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
            MainActivity.Bridge page = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Tordebex");
            System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
            System.out.println("sign in: " + page.signIn(server.url(), token, "personal", 7, "Ann"));
            ServiceController<SyncService> service = Robolectric.buildService(SyncService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            screen.pause().stop();   // the user leaves the app
            Thread.sleep(3000);
            server.addMessage(1, "Bob", "Are you there?", null, null);
            Thread.sleep(4000);
            System.out.println("info: " + page.info());
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification n : shadowOf(nm).getAllNotifications())
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            service.destroy();
        } finally {
            server.stop();
        }
    }
}
