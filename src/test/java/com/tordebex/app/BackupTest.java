package com.tordebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.tordebex.stubs.DocumentsStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 11 to 15: backup settings, backups, peek, restore and Upload, and the file format's rules. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Plaintext of the one media file; after restore, decrypting the stored photo must give back
     * exactly these bytes.
     */
    private static final byte[] PHOTO = "the photo's bytes".getBytes();
    /**
     * JUnit builds a new instance per test, so each test gets its own TestApp with a new uid,
     * server and store, torn down by close().
     */
    private final TestApp t = new TestApp();

    /**
     * Declared only so the checked exception from TestApp's constructor in the field initializer
     * can propagate.
     */
    public BackupTest() throws Exception {}

    @After public void close() { t.close(); }

    /** Signed in with a chat, two messages, a photo and keys; a password set and the folder chosen. */
    private MainActivity.Bridge account() throws Exception {
        MainActivity.Bridge page = t.signIn();
        t.store().putChats(new JSONArray("[{\"id\":1,\"title\":\"Bob\"}]"));
        t.store().putMessages(new JSONArray("[{\"id\":1,\"chatId\":1,\"file\":\"/uploads/p.jpg\"},{\"id\":2,\"chatId\":1}]"));
        // The photo is written encrypted under the app's data key, and markMedia is given the
        // count that encryptStream returns.
        try (OutputStream out = new FileOutputStream(t.store().mediaFile("p.jpg"))) {
            t.store().markMedia("p.jpg", TordebexCrypto.encryptStream(TordebexCrypto.dataKey(t.app), new ByteArrayInputStream(PHOTO), out));
        }
        page.setBackupPassword("correct horse");
        page.setBackupKeys("{\"secret\":1}");
        page.chooseBackupFolder();
        pickerAnswers(DocumentsStandIn.tree());
        return page;
    }

    /** The system's picker answers the app's last request with u. */
    private Intent pickerAnswers(Uri u) {
        ShadowActivity a = shadowOf(t.screen.get());
        // getNextStartedActivityForResult removes the request from Robolectric's queue, so each
        // call uses up one request; receiveResult delivers the answer as the system would.
        Intent asked = a.getNextStartedActivityForResult().intent;
        a.receiveResult(asked, Activity.RESULT_OK, new Intent().setData(u));
        return asked;
    }

    private Uri inFolder(String name) {
        // Document id "root/name" is the form DocumentsStandIn maps back to a file in its folder,
        // as the open-document picker would hand it over.
        return DocumentsContract.buildDocumentUri(DocumentsStandIn.AUTHORITY, "root/" + name);
    }

    @Test public void backupSettingsAreSealedAndTheFolderIsKept() throws Exception {
        MainActivity.Bridge page = account();
        // The password and keys must be stored sealed, so the raw prefs never hold their
        // plaintext, while password() gives the unsealed value.
        assertFalse(SyncService.prefs(t.app).getString("bpw", "").contains("horse"));
        assertEquals("correct horse", BackupManager.password(t.app));
        assertFalse(SyncService.prefs(t.app).getString("keys", "").contains("secret"));
        page.setBackupSchedule("weekly", "03:30");
        JSONObject info = new JSONObject(page.info());
        assertEquals("weekly", info.getString("freq"));
        // With no successful backup yet (0), nextBackup must equal what nextTime computes for this
        // schedule.
        assertEquals(SyncService.nextTime("03:30", "weekly", 0), info.getLong("nextBackup"));
        assertEquals("My backups", info.getString("folder"));
        // A persisted URI permission is what keeps access to the picked tree across restarts, so
        // both the stored URI and the permission are checked.
        assertEquals(DocumentsStandIn.tree().toString(), SyncService.prefs(t.app).getString("folder", null));
        assertEquals(DocumentsStandIn.tree(), t.app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test public void backupNowKeepsTheLatestAndFiveCopiesInDownloadsAndTheFolder() throws Exception {
        MainActivity.Bridge page = account();
        JSONObject first = new JSONObject(page.backupNow());
        assertEquals("Downloads/Tordebex/Backups and My backups", first.getString("where"));
        assertEquals(2, first.getInt("messages"));
        // Six backups in all: only five copies are kept in each place, so the first one is pruned
        // from both Downloads and the folder.
        for (int i = 0; i < 5; i++) page.backupNow();
        assertTrue(BackupManager.latest(t.app).length() > 0);
        try (Cursor c = t.app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(5, c.getCount());
        }
        assertEquals(5, t.documents.folder().list().length);
        assertFalse(new File(t.documents.folder(), first.getString("name")).exists());
    }

    @Test public void aDueBackupRunsFromTheSyncLoop() throws Exception {
        account();
        // A nextBackup of 1 ms is long past, so the sync loop must treat the backup as due.
        SyncService.prefs(t.app).edit().putLong("nextBackup", 1).apply();
        t.runService();
        assertTrue(SyncService.prefs(t.app).getLong("lastBackup", 0) > 0);
        assertTrue(BackupManager.next(t.app) > System.currentTimeMillis());
    }

    @Test public void runIfDueRetriesInAnHourAfterAFailure() throws Exception {
        t.signIn();
        // bpw holds a value that is not sealed, so password() reads it as none and the run fails
        // for want of a password.
        SyncService.prefs(t.app).edit().putString("bpw", "not sealed here").putLong("nextBackup", 1).apply();
        BackupManager.runIfDue(t.app);
        assertEquals("Set a backup password first", SyncService.prefs(t.app).getString("lastError", null));
        // The retry must land an hour from now, with a one-minute tolerance for the time the call
        // takes.
        assertEquals(System.currentTimeMillis() + 3600_000L, BackupManager.next(t.app), 60_000);
    }

    @Test public void peekTellsWhatABackupIsWithoutThePassword() throws Exception {
        MainActivity.Bridge page = account();
        String name = new JSONObject(page.backupNow()).getString("name");
        page.pickBackup();
        // pickBackup must use ACTION_OPEN_DOCUMENT; the answer is the backup just written to the
        // folder.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickerAnswers(inFolder(name)).getAction());
        JSONObject o = new JSONObject(page.picked());
        assertEquals(name, o.getString("fileName"));
        assertEquals(2, o.getInt("messages"));
        // The counts come from the file without the password, and the salt must not be exposed.
        assertEquals(1, o.getInt("files"));
        assertFalse(o.has("salt"));
    }

    @Test public void restoreBringsEverythingBackAndRefusesAWrongPassword() throws Exception {
        MainActivity.Bridge page = account();
        String name = new JSONObject(page.backupNow()).getString("name");
        long uid = t.uid + 100000;   // the same person on a new phone
        // A new uid gives a new LocalStore, and clearing the keys lets the test see them come back
        // from the backup.
        page.signIn(t.server.url(), t.server.issueToken(uid), "personal", uid, "Ann");
        page.setBackupKeys("");
        page.pickBackup();
        pickerAnswers(inFolder(name));
        // A wrong password gives an error and leaves the picked file in place, so the next call
        // can use the right one.
        assertEquals("Wrong backup password", new JSONObject(page.restore("wrong")).getString("error"));
        JSONObject o = new JSONObject(page.restore("correct horse"));
        assertEquals(2, o.getInt("messages"));
        LocalStore s = LocalStore.get(t.app, uid);
        assertEquals(2, s.count("msgs"));
        assertEquals("Bob", s.chat(1).getString("title"));
        // Offset 0 opens the restored photo from its start; it must match the original bytes under
        // the data key.
        try (InputStream in = TordebexCrypto.openMedia(TordebexCrypto.dataKey(t.app), s.mediaFile("p.jpg"), 0)) {
            assertArrayEquals(PHOTO, in.readAllBytes());
        }
        // The keys come back stored sealed, and unsealing them gives the JSON set in account().
        assertEquals("{\"secret\":1}", new String(TordebexCrypto.unseal(SyncService.prefs(t.app).getString("keys", null))));
    }

    @Test public void uploadSavesTheLatestBackupWhereTheUserSays() throws Exception {
        MainActivity.Bridge page = account();
        String name = new JSONObject(page.backupNow()).getString("name");
        page.upload();
        // peek rather than get leaves the request queued, so pickerAnswers can still answer it
        // below.
        Intent asked = shadowOf(t.screen.get()).peekNextStartedActivityForResult().intent;
        assertEquals(name, asked.getStringExtra(Intent.EXTRA_TITLE));
        // The picker makes the document the user named, then hands it over.
        Uri doc = DocumentsContract.createDocument(t.app.getContentResolver(),
            DocumentsContract.buildDocumentUriUsingTree(DocumentsStandIn.tree(), "root"), "application/octet-stream", "elsewhere");
        pickerAnswers(doc);
        // picked reports the name of the document the backup was saved to, and its bytes must
        // equal the latest backup.
        assertEquals("elsewhere", new JSONObject(page.picked()).getString("saved"));
        assertArrayEquals(Files.readAllBytes(BackupManager.latest(t.app).toPath()),
            Files.readAllBytes(new File(t.documents.folder(), "elsewhere").toPath()));
    }

    /**
     * Reads a whole body back through ChunkIn; key and head must be the ones ChunkOut used.
     */
    private static byte[] read(byte[] file, byte[] key, byte[] head) throws IOException {
        return new BackupManager.ChunkIn(new DataInputStream(new ByteArrayInputStream(file)), key, head).readAllBytes();
    }

    /**
     * Reading must throw an IOException whose message, or its cause's message when it wraps one,
     * is exactly why.
     */
    private static void refused(byte[] file, byte[] key, byte[] head, String why) {
        try {
            read(file, key, head);
            fail("read " + why);
        } catch (IOException e) {
            assertEquals(why, e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
    }

    @Test public void recordsEndingOnABoundaryReadBackAndEveryFaultIsNamed() throws Exception {
        // Exactly two full chunks, so the plaintext ends on a record boundary with no partial
        // record.
        byte[] plain = TordebexCrypto.random(2 * BackupManager.CHUNK);
        byte[] key = TordebexCrypto.random(32), head = BackupManager.sha("header".getBytes());
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (OutputStream out = new BackupManager.ChunkOut(raw, key, head)) { out.write(plain); }
        byte[] file = raw.toByteArray();
        // Each chunk costs 4 + 12 + 16 bytes beyond its CHUNK bytes; the file must be exactly two
        // such records, with nothing written after the last.
        int record = 4 + 12 + BackupManager.CHUNK + 16;
        assertEquals(2 * record, file.length);
        assertArrayEquals(plain, read(file, key, head));

        // Cutting the file after the first record must be reported as incomplete, not accepted as
        // a shorter backup.
        refused(Arrays.copyOf(file, record), key, head, "This backup file is incomplete (it may still be downloading or copying)");
        // The right bytes under another key must read as a wrong password.
        refused(file, TordebexCrypto.random(32), head, "Wrong backup password");
        // Flipping one bit inside the second record must be reported as damage, not as a wrong
        // password, since the key is right.
        file[record + 100] ^= 1;
        refused(file, key, head, "This backup file is damaged");
    }
}
