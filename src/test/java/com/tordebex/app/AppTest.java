/*
 * Robolectric tests that drive the app against a TestApp fixture: a fake server, the application,
 * the screen and service controllers, and the notification manager. A test signs in through the
 * bridge, runs the service and changes the server's state. await then polls until the asynchronous
 * effect shows: a notification, stored rows, a connection state or a server record. The tests
 * expect chat 1's notification under id 1001 and chat 2's under 1002.
 */
package com.tordebex.app;

import static com.tordebex.app.TestApp.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelecomManager;

/** Jobs 1 to 10: the screen, the session, the background service and what it does. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * JUnit makes a new instance per test method, so each test gets its own fixture.
     */
    private final TestApp t = new TestApp();

    public AppTest() throws Exception {}

    /**
     * Runs after every test, passing or failing, so one test's state does not carry into the next.
     */
    @After public void close() { t.close(); }

    @Test public void startShowsThePageRegistersTheBridgeAndStartsTheService() {
        SyncService.saveSession(t.app, t.server.url(), t.token, "personal", t.uid, "Ann");
        assertNotNull(t.open(null));
        assertEquals(t.server.url(), shadowOf(t.web()).getLastLoadedUrl());
        assertTrue(SyncService.appVisible);
        assertEquals(SyncService.class.getName(), shadowOf(t.app).getNextStartedService().getComponent().getClassName());
        t.screen.pause();
        assertFalse(SyncService.appVisible);
    }

    @Test public void signInSealsTheTokenAndSignOutStopsEverything() throws Exception {
        MainActivity.Bridge page = t.signIn();
        String stored = SyncService.prefs(t.app).getString("token", null);
        // The raw preference must not contain the token, yet SyncService.token returns it, so it
        // is stored sealed.
        assertFalse(stored.contains(t.token));
        assertEquals(t.token, SyncService.token(t.app));
        SyncService s = t.runService();
        assertEquals("{\"ok\":true}", page.signOut());
        assertNull(SyncService.prefs(t.app).getString("token", null));
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertEquals(0, shadowOf(t.nm).size());
    }

    @Test public void serviceRunsInTheForegroundAndThePageSetsItsModes() throws Exception {
        MainActivity.Bridge page = t.signIn();
        SyncService s = t.runService();
        assertEquals(SyncService.FG_ID, shadowOf(s).getLastForegroundNotificationId());
        page.setMedia("wifi");
        assertEquals("wifi", new JSONObject(page.info()).getString("media"));
        // Turning background off stops the running service, and turning it on starts one again.
        page.setBackground(false);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(new JSONObject(page.info()).getBoolean("background"));
        page.setBackground(true);
        assertNotNull(shadowOf(t.app).getNextStartedService());
    }

    /** Chat 1 gets eight messages at once, the last one shown by the page already. */
    private Notification notifyEight() throws Exception {
        // Id 8 is marked shown before it exists. Messages 1 to 8 then arrive, and the notification
        // must leave out the eighth.
        t.signIn().shown(8);
        t.runService();
        // The eight additions are made while holding the server's monitor, together against
        // anything else that locks it.
        synchronized (t.server) {
            for (int i = 1; i <= 8; i++) t.server.addMessage(1, "Bob", "line " + i, null, null);
        }
        // The poll runs on its own thread, so the test waits for the notification.
        await(() -> shadowOf(t.nm).getNotification(1001) != null);
        return shadowOf(t.nm).getNotification(1001);
    }

    @Test public void pollNotifiesNewMessagesPerChatButNotHandledOrVisibleOnes() throws Exception {
        Notification n = notifyEight();
        assertEquals("line 7", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("[line 2, line 3, line 4, line 5, line 6, line 7]",
            Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        assertEquals(8, SyncService.prefs(t.app).getLong("pollSince", 0));
        SyncService.appVisible = true;
        t.server.addChat(2, "Carol", false);
        t.server.addMessage(2, "Carol", "seen in the app", null, null);
        // Message 9 arrives while the app is visible. pollSince reaching 9 proves the poll saw it,
        // and the sleep gives a late notification time to appear before asserting there is none.
        await(() -> SyncService.prefs(t.app).getLong("pollSince", 0) == 9);
        Thread.sleep(3000);
        assertNull(shadowOf(t.nm).getNotification(1002));
    }

    @Test public void aTappedNotificationOpensTheChatAndOpeningItClearsThem() throws Exception {
        Notification n = notifyEight();
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Delivering the tap as a new intent exercises onNewIntent, so launch() reports chat 1.
        t.screen.newIntent(tap);
        assertEquals(1, new JSONObject(t.page.launch()).getLong("openChat"));
        t.page.chatOpened();
        assertNull(shadowOf(t.nm).getNotification(1001));
    }

    /** A call rings on the server while the app runs in the background; Telecom takes calls as mode says. */
    private void ring(ShadowTelecomManager.CallRequestMode mode, String callId) throws Exception {
        // CallRequestMode decides whether the shadow Telecom accepts addNewIncomingCall
        // (ALLOW_ALL) or rejects it (DENY_ALL).
        ShadowTelecomManager tm = shadowOf((TelecomManager) t.app.getSystemService(Context.TELECOM_SERVICE));
        tm.setCallRequestMode(mode);
        // Android creates the ConnectionService on the main thread before Telecom uses it.
        tm.setConnectionService(Robolectric.setupService(TordebexConnectionService.class));
        t.signIn();
        t.runService();
        t.server.ring(callId, "Bob", false);
    }

    @Test public void aRingingCallGoesToTelecomIsAnsweredAndTakenDownWhenItStops() throws Exception {
        ring(ShadowTelecomManager.CallRequestMode.ALLOW_ALL, "c1");
        await(() -> TordebexConnectionService.calls.containsKey("c1"));
        Connection c = TordebexConnectionService.calls.get("c1");
        assertEquals(Connection.STATE_RINGING, c.getState());
        c.onAnswer();
        Intent opened = shadowOf(t.app).getNextStartedActivity();
        assertEquals("c1", opened.getStringExtra("callId"));
        assertTrue(opened.getBooleanExtra("answer", false));
        // Ending the call on the server must lead the service to disconnect the Telecom
        // connection.
        t.server.endCall();
        await(() -> c.getState() == Connection.STATE_DISCONNECTED);
    }

    @Test public void aRejectedCallIsDeclinedOnTheServer() throws Exception {
        ring(ShadowTelecomManager.CallRequestMode.ALLOW_ALL, "c2");
        await(() -> TordebexConnectionService.calls.containsKey("c2"));
        Connection c = TordebexConnectionService.calls.get("c2");
        c.onReject();
        // Robolectric records started services without running them, so the decline intent from
        // onReject is handed to the service by hand.
        t.service.withIntent(shadowOf(t.app).getNextStartedService()).startCommand(0, 2);
        await(() -> t.server.declined.contains("c2"));
        assertEquals(Connection.STATE_DISCONNECTED, c.getState());
    }

    @Test public void whenTelecomRefusesTheCallNotificationRingsWithAnswerAndDecline() throws Exception {
        // DENY_ALL sends the call down the failed-connection path, where SyncService posts its own
        // notification with Answer and Decline actions.
        ring(ShadowTelecomManager.CallRequestMode.DENY_ALL, "c3");
        await(() -> shadowOf(t.nm).getNotification(SyncService.CALL_ID) != null);
        Notification n = shadowOf(t.nm).getNotification(SyncService.CALL_ID);
        Intent answer = shadowOf((PendingIntent) n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT)).getSavedIntent();
        Intent decline = shadowOf((PendingIntent) n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT)).getSavedIntent();
        assertTrue(answer.getBooleanExtra("answer", false));
        assertEquals("decline", decline.getAction());
        assertEquals("c3", decline.getStringExtra("callId"));
    }

    @Test public void syncPagesMessagesAndFetchesAnUnknownChat() throws Exception {
        // 301 messages make the sync page through the server. Afterwards all are stored and syncId
        // holds 301, the highest id.
        for (int i = 0; i < 301; i++) t.server.addMessage(1, "Bob", "m" + i, null, null);
        t.signIn();
        t.runService();
        assertEquals(301, t.store().count("msgs"));
        assertEquals(301, t.store().metaLong("syncId"));
        // Chat 2 is not in the store when its message arrives, so the sync must fetch the chat as
        // well as the message.
        t.server.addChat(2, "Carol", false);
        t.server.addMessage(2, "Carol", "hello", null, null);
        await(() -> t.store().chat(2) != null);
        assertEquals(302, t.store().count("msgs"));
        await(() -> shadowOf(t.nm).getNotification(1002) != null);   // the poll's notice ends inside this test
    }

    @Test public void mediaIsFetchedEncryptedAndGoneFilesAreMarked() throws Exception {
        byte[] photo = "a photo, not encrypted yet".getBytes();
        // a.jpg has content, b.jpg is removed on the server, and c.jpg has no content. After a run
        // no row is left in state 0, and only a.jpg is in state 1.
        t.server.addMessage(1, "Bob", "photo", "a.jpg", photo);
        t.server.addMessage(1, "Bob", "removed", "b.jpg", new byte[1]);
        t.server.addMessage(1, "Bob", "unknown", "c.jpg", null);
        t.server.removeUpload("b.jpg");
        t.signIn();
        t.runService();
        assertEquals(Arrays.asList("a.jpg"), t.store().mediaNames());
        assertTrue(t.store().missingMedia(40).isEmpty());
        byte[] onDisk = java.nio.file.Files.readAllBytes(t.store().mediaFile("a.jpg").toPath());
        // ISO-8859-1 turns every byte into a character, so any encrypted bytes can be searched for
        // the plain text.
        assertFalse(new String(onDisk, "ISO-8859-1").contains("a photo"));
        // Decrypting from offset 0 with the stored data key must give back the exact photo bytes.
        try (InputStream in = TordebexCrypto.openMedia(TordebexCrypto.dataKey(t.app), t.store().mediaFile("a.jpg"), 0)) {
            assertArrayEquals(photo, in.readAllBytes());
        }
    }

    @Test public void pushTokenAndAcknowledgementReachTheServer() throws Exception {
        SyncService.saveSession(t.app, t.server.url(), t.token, "personal", t.uid, "Ann");
        // With push enabled on the server, uploading the token sets the "pushServer" preference
        // once the server has it. ackPush then reaches the server's received list.
        t.server.pushEnabled = true;
        SyncService.uploadPushToken(t.app, "push-1");
        await(() -> SyncService.prefs(t.app).getBoolean("pushServer", false));
        assertEquals("push-1", t.server.pushToken);
        SyncService.ackPush(t.app, "c4");
        await(() -> t.server.received.contains("c4"));
    }

    @Test public void infoCountsTheStoreAndTheBackup() throws Exception {
        t.signIn();
        // Two rows are written straight into the store, and info must report them as 2 messages.
        t.store().putMessages(new JSONArray("[{\"id\":1,\"chatId\":1},{\"id\":2,\"chatId\":1}]"));
        t.page.setBackupPassword("pw");
        JSONObject o = new JSONObject(t.page.info());
        assertEquals(2, o.getInt("messages"));
        assertTrue(o.getBoolean("hasPassword"));
        // After a password is set, info reports hasPassword and a nonzero nextBackup while status
        // reads "Off".
        assertNotEquals(0, o.getLong("nextBackup"));
        assertEquals("Off", o.getString("status"));
    }
}
