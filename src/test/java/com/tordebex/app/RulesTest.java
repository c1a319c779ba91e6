/*
 * Checks the rules the sync and backup jobs rely on, each as a small test on a fresh TestApp. The
 * rules are the schedule times SyncService.nextTime gives, which server paths yield a local media
 * name, the wifi media policy on a metered network, sign-out on a 401, sealed prefs that fail to
 * open, and media read from an offset.
 */
package com.tordebex.app;

import static com.tordebex.app.TestApp.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The rules the jobs rest on: schedule slots, upload names, media policy, sign-out, sealing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;
    private final TestApp t = new TestApp();

    public RulesTest() throws Exception {}

    @After public void close() { t.close(); }

    /**
     * The time must fall on hour:minute in local time and within one day after notBefore, so each
     * expected slot is a window, not an exact instant.
     */
    private static void slot(long at, int hour, int minute, long notBefore) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        // Both sides use unpadded numbers, e.g. 2:00 compares as "2:0".
        assertEquals(hour + ":" + minute, c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
        assertTrue(at >= notBefore && at < notBefore + DAY);
    }

    @Test public void nextTimeFindsTheNextSlotAfterAPeriodWithOneCatchUpAtMost() {
        long now = System.currentTimeMillis(), lastOk = now - 60_000;
        // With no last success (0), the next 03:30 after now is expected.
        slot(SyncService.nextTime("03:30", "daily", 0), 3, 30, now);
        slot(SyncService.nextTime("03:30", "daily", lastOk), 3, 30, lastOk + DAY - 3 * HOUR);
        slot(SyncService.nextTime("03:30", "weekly", lastOk), 3, 30, lastOk + 7 * DAY - 3 * HOUR);
        slot(SyncService.nextTime("03:30", "monthly", lastOk), 3, 30, lastOk + 30 * DAY - 3 * HOUR);
        // An unreadable time falls back to 02:00; a good hour with a bad minute keeps the hour at
        // minute 0.
        slot(SyncService.nextTime("soon", "daily", 0), 2, 0, now);
        slot(SyncService.nextTime("7:xx", "daily", 0), 7, 0, now);
        // Ten days overdue must give a single catch-up at or before now, within the last two days,
        // not one run per missed day.
        long overdue = SyncService.nextTime("03:30", "daily", now - 10 * DAY);
        assertTrue(overdue <= now && overdue > now - 2 * DAY);
    }

    @Test public void uploadNameTakesOnlyAPlainFileName() {
        assertEquals("a.jpg", LocalStore.uploadName("/uploads/a.jpg"));
        // null, other folders, empty names, dot names, subfolders and backslash paths must all
        // give null.
        for (String bad : new String[]{null, "/files/a.jpg", "/uploads/", "/uploads/..", "/uploads/.",
                "/uploads/a/b.jpg", "/uploads/..\\b.jpg"})
            assertNull(bad, LocalStore.uploadName(bad));
    }

    @Test public void theWifiPolicySkipsYoungFilesOnAMeteredNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) t.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is given empty capabilities, which this test relies on to count it as
        // metered.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        t.server.addMessage(1, "Bob", "old photo", "old.jpg", new byte[10]);
        t.server.addMessage(1, "Bob", "new photo", "new.jpg", new byte[10]);
        // The old photo was named on the phone eleven days ago.
        t.store().putMessages(new JSONArray().put(new JSONObject().put("id", 1).put("chatId", 1)
            .put("file", "/uploads/old.jpg").put("createdAt", System.currentTimeMillis() - 11 * DAY)));
        t.signIn().setMedia("wifi");
        t.runService();
        // Only the eleven-day-old file is fetched; the new one stays listed as missing.
        assertEquals(Arrays.asList("old.jpg"), t.store().mediaNames());
        assertEquals("new.jpg", t.store().missingMedia(40).get(0)[0]);
    }

    @Test public void a401SignsOutAndStopsTheService() throws Exception {
        // The token is revoked before sign-in, so the server answers the service's calls with 401.
        t.server.revoke(t.token);
        t.signIn();
        // Started from the intent that signIn queued, without runService's wait for a sync, since
        // no sync can succeed here.
        t.service = Robolectric.buildService(SyncService.class, shadowOf(t.app).getNextStartedService())
            .create().startCommand(0, 1);
        await(() -> SyncService.token(t.app) == null);
        assertEquals("Logged out", SyncService.status);
        assertTrue(shadowOf(t.service.get()).isStoppedBySelf());
        // Sign-out clears the token but keeps the uid.
        assertEquals(t.uid, SyncService.uid(t.app));
    }

    @Test public void aSealedValueThatDoesNotOpenReadsAsNone() {
        // Values that are not sealed must read as null rather than throw.
        SyncService.prefs(t.app).edit().putString("token", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").putString("bpw", "x").apply();
        assertNull(SyncService.token(t.app));
        assertNull(BackupManager.password(t.app));
    }

    @Test public void mediaOpensFromAnyOffset() throws Exception {
        byte[] plain = TordebexCrypto.random(100), key = TordebexCrypto.dataKey(t.app);
        File f = new File(t.app.getFilesDir(), "m");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // encryptStream returns the count of plaintext bytes written, 100 here.
            assertEquals(100, TordebexCrypto.encryptStream(key, new ByteArrayInputStream(plain), out));
        }
        // Opening at offset 37 must give exactly bytes 37 to 99 of the plaintext.
        try (InputStream in = TordebexCrypto.openMedia(key, f, 37)) {
            assertArrayEquals(Arrays.copyOfRange(plain, 37, 100), in.readAllBytes());
        }
    }
}
