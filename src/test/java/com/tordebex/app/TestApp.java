package com.tordebex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tordebex.stubs.DocumentsStandIn;
import com.tordebex.stubs.KeyStoreStandIn;
import com.tordebex.stubs.MediaStoreStandIn;
import com.tordebex.stubs.ServerStandIn;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The host's part for a test: stand-ins installed, a server with chat 1, the app run on it as Android runs it. */
class TestApp implements AutoCloseable {

    private static long lastUid = 100;
    final Application app = RuntimeEnvironment.getApplication();
    final ServerStandIn server = new ServerStandIn();
    final DocumentsStandIn documents = DocumentsStandIn.install();
    final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /** A new account each time: the app keeps one store per uid for the whole process. */
    final long uid = ++lastUid;
    final String token = server.issueToken(uid);
    ActivityController<MainActivity> screen;
    MainActivity.Bridge page;
    ServiceController<SyncService> service;

    TestApp() throws Exception {
        KeyStoreStandIn.install();
        MediaStoreStandIn.install();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        SyncService.prefs(app).edit().putString("server", server.url()).apply();
        server.addChat(1, "Bob", false);
    }

    /** Opens the app as the launcher or a notification does, and finds the page's bridge. */
    MainActivity.Bridge open(Intent i) {
        screen = Robolectric.buildActivity(MainActivity.class, i).setup();
        return page = (MainActivity.Bridge) shadowOf(web()).getJavascriptInterface("Tordebex");
    }

    WebView web() { return (WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0); }

    /** Opens the app, signs in through the page and leaves the app. */
    MainActivity.Bridge signIn() {
        open(null).signIn(server.url(), token, "personal", uid, "Ann");
        screen.pause().stop();
        return page;
    }

    /** Runs the service that the app asked Android to start, and waits for its first sync. */
    SyncService runService() throws Exception {
        Intent asked = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(SyncService.class, asked).create().startCommand(0, 1);
        await(() -> "Up to date".equals(SyncService.status) && SyncService.prefs(app).getLong("pollSince", -1) >= 0);
        return service.get();
    }

    LocalStore store() { return LocalStore.get(app, uid); }

    static void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !done.call(); Thread.sleep(50))
            if (System.currentTimeMillis() > end) fail("timed out");
    }

    @Override public void close() {
        if (service != null) service.destroy();
        server.stop();
        SyncService.appVisible = false;
        SyncService.status = "Starting";
        SyncService.handled.clear();
        SyncService.shownCall = null;
        TordebexConnectionService.calls.clear();
    }
}
