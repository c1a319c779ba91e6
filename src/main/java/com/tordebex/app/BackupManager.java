/*
 * Makes and reads password-encrypted backups of the logged-in account's local store. create() puts
 * chats, messages, the optional keys and every media file into a zip. The zip streams through
 * ChunkOut, which encrypts it in AES-GCM records after a plain magic string and JSON manifest. The
 * finished file is copied to Downloads and to a user-chosen folder, each pruned to the newest
 * five, and is kept in app storage as the latest backup. restore() reverses the path: readHeader
 * parses the manifest, the password and stored salt derive the key, ChunkIn opens the records in
 * order, and the zip entries go back into LocalStore. Settings, the sealed password and keys, and
 * the schedule all live in SyncService's preferences; create and restore share one lock and one
 * static progress label.
 */
package com.tordebex.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A private, encrypted backup of one account's data: every message, chat, file
 * and photo, in a single file the owner protects with a password of their own.
 *
 * <p>The format is a small plain header (salt and counts) so a file can be
 * classified without a password, followed by an AES-GCM stream in 1 MiB
 * records. The record index and a final flag are bound into each record's
 * AAD, so records cannot be reordered or truncated undetected.</p>
 */
final class BackupManager {

    /**
     * Written at the very start of every backup; readHeader rejects any file whose first bytes
     * differ, before reading anything else.
     */
    static final String MAGIC = "TORDEBEX-BACKUP-1\n";
    static final String EXT = ".mitrikabackup";
    /**
     * How many backups survive pruning in Downloads and in the user's folder, counting the one
     * just written.
     */
    static final int KEEP = 5;
    /**
     * Label of the step a create or restore is on, null when idle; runIfDue treats a non-null
     * value as a run underway and skips.
     */
    static volatile String progress;
    interface Progress {
        void step(String s);
    }

    /**
     * Held by both create and restore, so within this process a backup and a restore never run at
     * the same time.
     */
    private static final Object LOCK = new Object();

    private static SharedPreferences p(Context c) {
        return SyncService.prefs(c);
    }

    /**
     * The password is kept sealed under "bpw"; next() and addInfo treat the mere presence of that
     * entry as a password being set.
     */
    static void setPassword(Context c, String password) throws Exception {
        p(c).edit()
            .putString("bpw", TordebexCrypto.seal(password.getBytes(StandardCharsets.UTF_8)))
            .apply();
    }

    /**
     * Returns null both when no password is stored and when the sealed value can't be opened, so
     * create reports "Set a backup password first" in either case.
     */
    static String password(Context c) {
        String raw = p(c).getString("bpw", null);
        if (raw == null) return null;
        try {
            return new String(TordebexCrypto.unseal(raw), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** null or empty clears the stored keys. */
    static void setKeys(Context c, String json) throws Exception {
        if (json == null || json.isEmpty()) {
            p(c).edit().remove("keys").apply();
        } else {
            p(c).edit()
                .putString("keys", TordebexCrypto.seal(json.getBytes(StandardCharsets.UTF_8)))
                .apply();
        }
    }

    /**
     * A null result here means the backup is written without a keys.json entry.
     */
    private static String keys(Context c) {
        String raw = p(c).getString("keys", null);
        if (raw == null) return null;
        try {
            return new String(TordebexCrypto.unseal(raw), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resetting nextBackup to 0 is what makes next() compute a fresh time from the new frequency
     * and clock time.
     */
    static void setSchedule(Context c, String freq, String hhmm) {
        p(c).edit()
            .putString("freq", freq)
            .putString("time", hhmm)
            .putLong("nextBackup", 0L) // forget the old time; next() works it out again
            .apply();
    }

    /**
     * hasPassword only checks that a sealed value exists, not that it opens; nextBackup comes from
     * next(), which may store a newly computed time as a side effect.
     */
    static void addInfo(Context c, JSONObject o) throws Exception {
        SharedPreferences pf = p(c);
        o.put("freq", pf.getString("freq", "daily"));
        o.put("time", pf.getString("time", "02:00"));
        o.put("hasPassword", pf.getString("bpw", null) != null);
        o.put("lastBackup", pf.getLong("lastBackup", 0));
        o.put("lastName", pf.getString("lastName", ""));
        o.put("lastSize", pf.getLong("lastSize", 0));
        o.put("lastWhere", pf.getString("lastWhere", ""));
        o.put("lastError", pf.getString("lastError", ""));
        o.put("nextBackup", next(c));
        o.put("folder", pf.getString("folderName", ""));
        o.put("progress", progress != null ? progress : "");
    }

    /**
     * Returns 0, meaning nothing scheduled, when the frequency is "off" or no password is stored.
     * Otherwise it returns the cached time, and on a cached 0 it computes one from the clock time,
     * frequency and last backup and saves it. Later calls then return the same value until
     * setSchedule, create or runIfDue replace it.
     */
    static long next(Context c) {
        SharedPreferences pf = p(c);
        String freq = pf.getString("freq", "daily");
        if ("off".equals(freq) || pf.getString("bpw", null) == null) return 0;
        long n = pf.getLong("nextBackup", 0);
        if (n == 0) {
            n = SyncService.nextTime(pf.getString("time", "02:00"), freq,
                    pf.getLong("lastBackup", 0));
            pf.edit().putLong("nextBackup", n).apply();
        }
        return n;
    }

    /** Runs a backup when one is due; a failure is recorded and retried in an hour. */
    static void runIfDue(Context c) {
        long n = next(c);
        // progress is non-null while a create or restore is between steps, so a due backup waits
        // for the next call instead of blocking on LOCK.
        if (n == 0 || System.currentTimeMillis() < n || progress != null) return;
        try {
            // With no Progress callback only the static label moves; on success create itself
            // stores the following due time.
            create(c, null);
        } catch (Exception e) {
            // try again soon, and say why it did not happen
            p(c).edit()
                .putString("lastError", e.getMessage() == null
                        ? "Backup failed" : e.getMessage())
                .putLong("nextBackup", System.currentTimeMillis() + 3600_000L)
                .apply();
        }
    }

    /**
     * Write a backup to the app's private storage, copy it to Downloads and,
     * when one is set up, to the user's folder.
     *
     * @return what was saved and where
     */
    static JSONObject create(Context c, Progress prog) throws Exception {
        synchronized (LOCK) {
            // Both checks come before any file is touched, so a missing password or login leaves
            // storage unchanged.
            String pw = password(c);
            if (pw == null) throw new Exception("Set a backup password first");
            long uid = SyncService.uid(c);
            if (uid == 0) throw new Exception("Log in first");
            LocalStore db = LocalStore.get(c, uid);

            SharedPreferences pf = p(c);
            String edition = pf.getString("edition", "personal");
            String stamp = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US)
                .format(new Date());
            // Any edition other than "business" or "enterprise" gets the plain prefix; all three
            // names start with "Tordebex" and end with EXT, which is exactly what saveToFolder's
            // pruning matches.
            String name = ("business".equals(edition) ? "Tordebex-Business-Backup-"
                    : "enterprise".equals(edition) ? "Tordebex-Enterprise-Backup-"
                    : "Tordebex-Backup-") + stamp + EXT;

            File dir = new File(c.getFilesDir(), "backups");
            dir.mkdirs();
            // The working file has one fixed name; the finally block removes it unless it was
            // renamed to latest, and LOCK keeps two runs from writing it at once.
            File tmp = new File(dir, "making" + EXT);
            // Listed once, so the manifest's file count and the media loop use the same list.
            java.util.List<String> mediaNames = db.mediaNames();
            // The app's data key, used below to open the stored media for copying.
            byte[] dk = TordebexCrypto.dataKey(c);
            try {
                step(prog, "Preparing");
                // A fresh salt per backup makes each file's key differ even with the same
                // password; it sits in the plain manifest because restore needs it before anything
                // can be decrypted.
                byte[] salt = TordebexCrypto.random(16);
                JSONObject manifest = new JSONObject();
                manifest.put("app", "tordebex");
                manifest.put("v", 1);
                manifest.put("edition", edition);
                manifest.put("userId", uid);
                manifest.put("name", pf.getString("name", ""));
                manifest.put("phoneEnd", pf.getString("phoneEnd", ""));
                manifest.put("createdAt", System.currentTimeMillis());
                manifest.put("messages", db.count("msgs"));
                manifest.put("chats", db.count("chats"));
                manifest.put("files", mediaNames.size());
                manifest.put("kdf", "PBKDF2-SHA256");
                // The round count is written out so restore derives with the same value; restore
                // falls back to 210000 only when the field is absent.
                manifest.put("rounds", 210000);
                manifest.put("salt", Base64.encodeToString(salt, Base64.NO_WRAP));

                // These exact bytes are written in plain, hashed into every record's AAD, and also
                // stored again inside the zip as manifest.json.
                byte[] head = manifest.toString().getBytes(StandardCharsets.UTF_8);
                byte[] key = TordebexCrypto.passwordKey(pw, salt, 210000);
                try (FileOutputStream rawOut = new FileOutputStream(tmp)) {
                    // Layout on disk: the 18 magic bytes, a 4-byte big-endian header length, the
                    // header itself, then the encrypted records.
                    rawOut.write(MAGIC.getBytes(StandardCharsets.US_ASCII));
                    new DataOutputStream(rawOut).writeInt(head.length);
                    rawOut.write(head);
                    // the plain header's hash goes into every record's AAD,
                    // so the header cannot be changed without detection
                    ChunkOut cipherOut = new ChunkOut(rawOut, key, sha(head));
                    // Everything after the header is compressed by the zip first and then
                    // encrypted by cipherOut.
                    ZipOutputStream zip = new ZipOutputStream(cipherOut);
                    zip.setLevel(1); // fast compression
                    put(zip, "manifest.json", head);
                    put(zip, "chats.json",
                            db.chats().toString().getBytes(StandardCharsets.UTF_8));

                    String keysJson = keys(c);
                    if (keysJson != null) put(zip, "keys.json",
                            keysJson.getBytes(StandardCharsets.UTF_8));

                    step(prog, "Messages");
                    zip.putNextEntry(new ZipEntry("messages.jsonl"));
                    // One JSON object per line, so restore can read messages one line at a time
                    // without holding them all in memory.
                    db.eachMessage(m -> {
                        zip.write(m.toString().getBytes(StandardCharsets.UTF_8));
                        zip.write('\n');
                    });
                    zip.closeEntry();

                    int n = 0;
                    for (String fn : mediaNames) {
                        n++;
                        // Updates the label on files 1, 11, 21 and so on; with 25 files that gives
                        // three updates.
                        if (n % 10 == 1) step(prog, "Photos and files " + n
                                + " of " + mediaNames.size());
                        File f = db.mediaFile(fn);
                        // A name whose stored file is gone gets no zip entry, while the manifest's
                        // "files" count above still includes it.
                        if (!f.exists()) continue;
                        zip.putNextEntry(new ZipEntry("media/" + fn));
                        // The stored file is opened through the data key, and the resulting stream
                        // is copied into the zip, where it is protected by the password key
                        // instead.
                        try (InputStream in = TordebexCrypto.openMedia(dk, f, 0)) {
                            copy(in, zip);
                        }
                        zip.closeEntry();
                    }
                    // finish() must come before close: it writes the zip's closing directory into
                    // cipherOut, and bytes written after close never reach a record.
                    zip.finish();
                    // Emits the final record but leaves rawOut open; the try-with-resources closes
                    // it.
                    cipherOut.close();
                }

                step(prog, "Saving");
                // Size of the whole encrypted file, header included.
                long size = tmp.length();
                java.util.List<String> where = new java.util.ArrayList<>();

                // Downloads first, then the user's folder; the app always
                // keeps its own copy as the latest backup.
                try {
                    // A failure here only drops Downloads from the list of places; the folder copy
                    // and the local copy still go ahead.
                    saveToDownloads(c, tmp, name);
                    where.add("Downloads/Tordebex/Backups");
                } catch (Exception e) { /* the other copy still runs */ }

                // A tree URI saved as a string; when it is absent, only Downloads and the app copy
                // are made.
                String folderUri = pf.getString("folder", null);
                if (folderUri != null) {
                    try {
                        saveToFolder(c, Uri.parse(folderUri), tmp, name);
                        where.add(pf.getString("folderName", "your folder"));
                    } catch (Exception e) {
                        // The error is saved at once; whether it survives this run depends on the
                        // clearing rule below.
                        pf.edit().putString("lastError", "Couldn't copy to "
                            + pf.getString("folderName", "your folder")
                            + ": " + e.getMessage()).apply();
                    }
                }

                File latest = new File(dir, "latest" + EXT);
                // The previous latest copy is deleted before the rename, so if the rename then
                // fails no latest copy remains.
                if (latest.exists()) latest.delete();
                // On failure the exception skips the preference update, so lastBackup and
                // nextBackup keep their old values.
                if (!tmp.renameTo(latest)) throw new IOException("Couldn't keep the backup");

                // When both external copies failed, the app's own copy is the only one.
                if (where.isEmpty()) where.add("the app (use Upload to save it elsewhere)");
                long now = System.currentTimeMillis();
                String freq = pf.getString("freq", "daily");
                SharedPreferences.Editor editor = pf.edit()
                    .putLong("lastBackup", now)
                    .putString("lastName", name)
                    .putLong("lastSize", size)
                    .putString("lastWhere", android.text.TextUtils.join(" and ", where))
                    .putLong("nextBackup", "off".equals(freq) ? 0
                            : SyncService.nextTime(pf.getString("time", "02:00"),
                                    freq, now));
                // a partial failure stays visible; a clean run clears the last one
                if (folderUri == null || where.size() > 1) {
                    // With a folder set, the error is cleared only when both copies worked (two
                    // places); if only one worked, any earlier lastError, including the folder
                    // message above, stays.
                    editor.putString("lastError", "");
                }
                editor.apply();

                JSONObject out = new JSONObject();
                out.put("name", name);
                out.put("size", size);
                out.put("where", android.text.TextUtils.join(" and ", where));
                out.put("messages", manifest.getLong("messages"));
                out.put("files", mediaNames.size());
                return out;
            } finally {
                // Runs on success and on failure, so the progress label never stays set and a
                // working file that was not renamed is removed.
                progress = null;
                if (tmp.exists()) tmp.delete();
            }
        }
    }

    /**
     * Updates the shared label first, then the caller's callback when one was given.
     */
    private static void step(Progress prog, String s) {
        progress = s;
        if (prog != null) prog.step(s);
    }

    private static void put(ZipOutputStream z, String name, byte[] data) throws IOException {
        z.putNextEntry(new ZipEntry(name));
        z.write(data);
        z.closeEntry();
    }

    /**
     * Copies in 64 KiB pieces until read returns 0 or -1; neither stream is closed here.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[65536];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
    }

    static byte[] sha(byte[] b) throws Exception {
        return java.security.MessageDigest.getInstance("SHA-256").digest(b);
    }

    /**
     * Returns null until some create has finished its rename.
     */
    static File latest(Context c) {
        File f = new File(new File(c.getFilesDir(), "backups"), "latest" + EXT);
        return f.exists() ? f : null;
    }

    // --- where it goes -------------------------------------------------

    private static void saveToDownloads(Context c, File f, String name) throws Exception {
        ContentResolver r = c.getContentResolver();
        // From API 29 the copy goes through MediaStore; older versions write directly into the
        // public Downloads folder.
        if (Build.VERSION.SDK_INT >= 29) {
            String rel = Environment.DIRECTORY_DOWNLOADS + "/Tordebex/Backups/";
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, name);
            v.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
            v.put(MediaStore.Downloads.RELATIVE_PATH, rel);
            // The entry is marked pending while it is written and unmarked once the copy is
            // complete.
            v.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri u = r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (u == null) throw new IOException("no space in Downloads");
            try (InputStream in = new java.io.FileInputStream(f);
                 OutputStream out = r.openOutputStream(u)) {
                copy(in, out);
            }
            v.clear();
            v.put(MediaStore.Downloads.IS_PENDING, 0);
            r.update(u, v, null, null);

            // Keep the newest five. Nothing else clears this folder.
            try (Cursor cur = r.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME},
                    MediaStore.Downloads.RELATIVE_PATH + " = ? AND "
                            + MediaStore.Downloads.DISPLAY_NAME + " LIKE ?",
                    new String[]{rel, "%" + EXT},
                    MediaStore.Downloads.DATE_ADDED + " DESC")) {
                // Rows come newest first by DATE_ADDED, so with seven backups the sixth and
                // seventh are deleted; any pruning error is ignored because the new copy is
                // already saved.
                int seen = 0;
                while (cur != null && cur.moveToNext()) {
                    if (++seen > KEEP) {
                        r.delete(ContentUris.withAppendedId(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                cur.getLong(0)), null, null);
                    }
                }
            } catch (Exception ignore) {}
        } else {
            // The legacy path needs the folder to exist or be creatable, otherwise the copy fails
            // with "no folder".
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "Tordebex/Backups");
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("no folder");
            try (InputStream in = new java.io.FileInputStream(f);
                 OutputStream out = new FileOutputStream(new File(dir, name))) {
                copy(in, out);
            }
            // Every file ending in EXT counts here, whatever its prefix, and they are sorted
            // newest first by lastModified time.
            File[] old = dir.listFiles((d, n) -> n.endsWith(EXT));
            if (old != null && old.length > KEEP) {
                java.util.Arrays.sort(old,
                        (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                // Entries from index KEEP onward are the oldest; with eight files, three are
                // deleted.
                for (int i = KEEP; i < old.length; i++) old[i].delete();
            }
        }
    }

    /** Create the file inside a folder the user chose, and keep five. */
    private static void saveToFolder(Context c, Uri treeUri, File f, String name) throws Exception {
        // Needs a tree URI from the system folder picker; the new document is created directly
        // under the tree's root document.
        ContentResolver r = c.getContentResolver();
        // The tree's root document ID serves both as the parent for the new file and as the base
        // for listing children.
        String treeDoc = DocumentsContract.getTreeDocumentId(treeUri);
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(treeUri, treeDoc);
        Uri doc = DocumentsContract.createDocument(r, parent,
                "application/octet-stream", name);
        if (doc == null) throw new IOException("the folder refused the file");
        try (InputStream in = new java.io.FileInputStream(f);
             OutputStream out = r.openOutputStream(doc)) {
            copy(in, out);
        }
        // keep the newest five of our own backups in that folder
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, treeDoc);
        java.util.List<Object[]> ours = new java.util.ArrayList<>();
        try (Cursor cur = r.query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null)) {
            while (cur != null && cur.moveToNext()) {
                String dn = cur.getString(1);
                // Only names starting with "Tordebex" are pruned. That prefix covers all three
                // edition names create() produces.
                if (dn != null && dn.startsWith("Tordebex") && dn.endsWith(EXT)) {
                    // Keeps only the ID and the last-modified time, which are all that sorting and
                    // deletion need.
                    ours.add(new Object[]{cur.getString(0), cur.getLong(2)});
                }
            }
        } catch (Exception ignore) {}
        // Sorts newest first; a listing failure leaves the list short, so fewer files or none are
        // pruned.
        ours.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
        for (int i = KEEP; i < ours.size(); i++) {
            // Each deletion is tried on its own, so one refusal does not stop the rest.
            try {
                DocumentsContract.deleteDocument(r,
                        DocumentsContract.buildDocumentUriUsingTree(treeUri,
                                (String) ours.get(i)[0]));
            } catch (Exception ignore) {}
        }
    }

    /** The real file name of something the system picker returned. */
    static String displayName(Context c, Uri u) {
        // Only the first row's display name is used; the size column is requested but not read.
        try (Cursor cur = c.getContentResolver().query(u,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null)) {
            if (cur != null && cur.moveToFirst()) return cur.getString(0);
        } catch (Exception ignore) {}
        // The URI's last path segment stands in when the provider gives no name or the query
        // fails.
        return u.getLastPathSegment();
    }

    // --- reading it back -----------------------------------------------

    private static JSONObject readHeader(DataInputStream in, byte[][] raw) throws Exception {
        // MAGIC is all ASCII, so its char length equals its byte length: 18.
        byte[] magic = new byte[MAGIC.length()];
        // readFully throws EOFException on a file shorter than the magic string.
        in.readFully(magic);
        if (!MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) {
            throw new Exception("This is not a Tordebex backup file");
        }
        int len = in.readInt();
        // The length must lie between 1 and 64 KiB, which stops a corrupt length from allocating a
        // huge array.
        if (len <= 0 || len > 64 * 1024) throw new Exception("This backup file is damaged");
        byte[] head = new byte[len];
        in.readFully(head);
        // The exact bytes are handed back because restore must hash the same bytes the writer
        // hashed; re-serialising the JSON could give different bytes.
        raw[0] = head;
        return new JSONObject(new String(head, StandardCharsets.UTF_8));
    }

    /** Read what a backup is without the password. */
    static JSONObject peek(Context c, Uri u) throws Exception {
        // Reads only the plain header, so it needs no password and never touches the records.
        try (InputStream raw = c.getContentResolver().openInputStream(u)) {
            DataInputStream in = new DataInputStream(raw);
            byte[][] h = new byte[1][];
            JSONObject m = readHeader(in, h);
            // The salt is removed before the manifest is returned; the other header fields remain.
            m.remove("salt");
            m.put("fileName", displayName(c, u));
            return m;
        }
    }

    /**
     * ChunkIn raises this as the cause of an IOException, which lets callers tell a wrong password
     * from a damaged file.
     */
    static class WrongPassword extends Exception {
        WrongPassword() { super("Wrong backup password"); }
    }

    /**
     * Add a backup's contents to this account. Files land under their own
     * names, and the stored keys are replaced when the backup carries them.
     */
    static JSONObject restore(Context c, Uri u, String password, Progress prog) throws Exception {
        synchronized (LOCK) {
            long uid = SyncService.uid(c);
            if (uid == 0) throw new Exception("Log in first");
            LocalStore db = LocalStore.get(c, uid);
            byte[] dk = TordebexCrypto.dataKey(c);
            JSONObject report = new JSONObject();
            try (InputStream raw = c.getContentResolver().openInputStream(u)) {
                DataInputStream din = new DataInputStream(raw);
                byte[][] h = new byte[1][];
                JSONObject m = readHeader(din, h);

                step(prog, "Checking the password");
                // Derives the key from the header's own salt and round count, so the settings the
                // writer used are the ones used here.
                byte[] key = TordebexCrypto.passwordKey(password,
                        Base64.decode(m.getString("salt"), Base64.NO_WRAP),
                        m.optInt("rounds", 210000));
                // The AAD hash comes from the header bytes as read; if any of them changed, the
                // first record fails to open and is reported as a wrong password.
                ZipInputStream zip = new ZipInputStream(
                        new ChunkIn(din, key, sha(h[0])));
                JSONArray batch = new JSONArray();
                int msgs = 0, files = 0;
                ZipEntry z;
                // Entries are dispatched by name; manifest.json and any unknown names match no
                // branch and are skipped by the next getNextEntry.
                while ((z = zip.getNextEntry()) != null) {
                    String n = z.getName();
                    if (n.equals("chats.json")) {
                        db.putChats(new JSONArray(readAll(zip)));
                    } else if (n.equals("keys.json")) {
                        // The keys are held in the report and stored only after the whole stream
                        // has been read without error.
                        report.put("keys", readAll(zip));
                    } else if (n.equals("messages.jsonl")) {
                        step(prog, "Messages");
                        BufferedReader lr = new BufferedReader(
                                new InputStreamReader(zip, StandardCharsets.UTF_8));
                        String line;
                        while ((line = lr.readLine()) != null) {
                            if (line.isEmpty()) continue;
                            // Messages go to the store in batches of 300; 650 lines give batches
                            // of 300, 300 and 50.
                            batch.put(new JSONObject(line));
                            msgs++;
                            // Each full batch is stored and replaced, so memory holds at most 300
                            // parsed messages at a time.
                            if (batch.length() >= 300) {
                                db.putMessages(batch);
                                batch = new JSONArray();
                                step(prog, "Messages: " + msgs);
                            }
                        }
                        // Stores the remainder after the last full batch.
                        if (batch.length() > 0) {
                            db.putMessages(batch);
                            batch = new JSONArray();
                        }
                    } else if (n.startsWith("media/")) {
                        String fn = n.substring("media/".length());
                        // a backup file from a file picker is arbitrary input:
                        // names that are not plain upload names are skipped
                        if (LocalStore.uploadName("/uploads/" + fn) == null) continue;
                        files++;
                        if (files % 10 == 1) step(prog, "Photos and files: " + files);
                        File to = db.mediaFile(fn);
                        // encrypted with the app's data key as it is written
                        File part = new File(to.getPath() + ".part");
                        long size;
                        try (FileOutputStream out = new FileOutputStream(part)) {
                            // NoClose keeps the zip open if encryptStream closes its input; the
                            // returned size is what markMedia records.
                            size = TordebexCrypto.encryptStream(dk, new NoClose(zip), out);
                        }
                        // markMedia runs only after the rename, so the store never lists a file
                        // that is not there.
                        if (part.renameTo(to)) db.markMedia(fn, size);
                        else part.delete(); // lose the file, never the rest
                    }
                }
                report.put("messages", msgs);
                report.put("files", files);
                report.put("edition", m.optString("edition"));
                report.put("userId", m.optLong("userId"));
                report.put("createdAt", m.optLong("createdAt"));
            } finally {
                progress = null;
            }
            // Reached only after the stream was fully read, so a failed restore never replaces the
            // stored keys.
            if (report.has("keys")) {
                setKeys(c, report.getString("keys"));
            }
            return report;
        }
    }

    /**
     * Reads the current entry to its end; the ByteArrayOutputStream grows as needed.
     */
    private static String readAll(InputStream z) throws IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        copy(new NoClose(z), b);
        return b.toString("UTF-8");
    }

    /** Closing a zip entry's stream must not close the zip. */
    private static class NoClose extends java.io.FilterInputStream {
        NoClose(InputStream in) { super(in); }
        @Override public void close() {}
    }

    /**
     * AES-GCM written out as a sequence of records rather than one tag over the
     * whole stream. Per record (big-endian): int32 ciphertext length, 12-byte
     * nonce, ciphertext and tag. The nonce is random; the index and final flag
     * are in the AAD, so records cannot be reordered, repeated or cut off.
     */
    static final int CHUNK = 1 << 20;
    /**
     * 41 bytes for a SHA-256 header hash: the 32-byte hash, the record index as 8 big-endian
     * bytes, then 1 for the final record or 0 otherwise.
     */
    static byte[] aad(byte[] header, long i, boolean last) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(header.length + 8 + 1);
        b.put(header).putLong(i).put((byte) (last ? 1 : 0));
        return b.array();
    }

    /**
     * Buffers plaintext up to CHUNK bytes and encrypts each full buffer as one record; close()
     * must be called to write the last record.
     */
    static final class ChunkOut extends OutputStream {
        private final OutputStream out;
        private final javax.crypto.spec.SecretKeySpec key;
        private final byte[] header;
        /**
         * One 1 MiB buffer is reused for every record.
         */
        private final byte[] buf = new byte[CHUNK];
        private int len = 0;
        private long i = 0;
        private boolean closed = false;

        ChunkOut(OutputStream out, byte[] keyBytes, byte[] header) {
            this.out = out;
            this.key = new javax.crypto.spec.SecretKeySpec(keyBytes, "AES");
            this.header = header;
        }

        @Override public void write(int b) throws IOException {
            // A full buffer is sealed only when another byte arrives, so the last filled record is
            // still in hand when close() marks it final.
            if (len == CHUNK) flushChunk(false);
            buf[len++] = (byte) b;
        }

        @Override public void write(byte[] b, int off, int n) throws IOException {
            while (n > 0) {
                if (len == CHUNK) flushChunk(false);
                // Example: 2,500,000 bytes become records of 1,048,576, 1,048,576 and 402,848
                // bytes, and the last of these gets the final flag on close.
                int k = Math.min(n, CHUNK - len);
                System.arraycopy(b, off, buf, len, k);
                len += k; off += k; n -= k;
            }
        }

        private void flushChunk(boolean fin) throws IOException {
            try {
                // A fresh random nonce for each record, written in plain before its ciphertext.
                byte[] nonce = TordebexCrypto.random(12);
                javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key,
                        new javax.crypto.spec.GCMParameterSpec(128, nonce));
                cipher.updateAAD(aad(header, i++, fin));
                // The output is the plaintext length plus the 16-byte tag, so even an empty record
                // yields 16 bytes.
                byte[] ct = cipher.doFinal(buf, 0, len);
                // The DataOutputStream wrapper writes straight through to out, so the length,
                // nonce and ciphertext land in order.
                DataOutputStream d = new DataOutputStream(out);
                d.writeInt(ct.length);
                d.write(nonce);
                d.write(ct);
                // Reset only after the write succeeded; i had already advanced during the AAD
                // step.
                len = 0;
            } catch (IOException io) {
                throw io;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override public void close() throws IOException {
            // A second close does nothing, so only one final record is ever written.
            if (closed) return;
            closed = true;
            // Always write a final record, even over an empty buffer, so a
            // backup whose content happens to end on a 1 MiB boundary still
            // carries a tag for it.
            flushChunk(true);
            // The underlying stream is flushed but left open for its owner to close.
            out.flush();
        }
    }

    /** Opens records strictly in order, so nothing is released before its own
     * tag has been checked and a cut file fails at the cut. */
    static final class ChunkIn extends InputStream {
        /**
         * Reads records from the same DataInputStream that readHeader has just moved past the
         * header.
         */
        private final DataInputStream in;
        private final javax.crypto.spec.SecretKeySpec key;
        private final byte[] header;
        /**
         * Starts empty, so the first read triggers fill() and the password check.
         */
        private byte[] buf = new byte[0];
        private int pos = 0;
        private long i = 0;
        private boolean done = false;

        ChunkIn(DataInputStream in, byte[] keyBytes, byte[] header) {
            this.in = in;
            this.key = new javax.crypto.spec.SecretKeySpec(keyBytes, "AES");
            this.header = header;
        }

        /** Returns false once the final record has been read. A file that
         * ends before its final record is reported as incomplete. */
        private boolean fill() throws IOException {
            // Loops while the current record is used up, so a record that opens to zero bytes
            // simply leads on to the next one.
            while (pos >= buf.length) {
                if (done) return false;
                int clen;
                byte[] nonce = new byte[12];
                byte[] ct;
                byte[] plain = null;
                try {
                    clen = in.readInt();
                    // 16 is the smallest valid length (a tag alone); more than twice CHUNK cannot
                    // come from ChunkOut and is treated as damage.
                    if (clen < 16 || clen > 2 * CHUNK) {
                        throw new IOException("This backup file is damaged");
                    }
                    in.readFully(nonce);
                    ct = new byte[clen];
                    in.readFully(ct);
                    // Each record is tried as a middle one, then as the final
                    // one, so no lookahead is needed to find the end.
                    for (int a = 0; a < 2 && plain == null; a++) {
                        try {
                            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
                            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key,
                                    new javax.crypto.spec.GCMParameterSpec(128, nonce));
                            cipher.updateAAD(aad(header, i, a == 1));
                            plain = cipher.doFinal(ct);
                            // Once the final record opens, fill returns false after its bytes are
                            // used, which ends the stream.
                            if (a == 1) done = true;
                        } catch (javax.crypto.AEADBadTagException ignore) {}
                        catch (Exception e) {
                            throw new IOException(e);
                        }
                    }
                    if (plain == null) {
                        // a first record that fails to open means the wrong password
                        if (i == 0) throw new IOException(new WrongPassword());
                        throw new IOException("This backup file is damaged");
                    }
                } catch (EOFException e) {
                    throw new IOException(
                            "This backup file is incomplete (it may still be downloading or copying)");
                }
                // The index advances only after a record opens, so each record is checked against
                // its own position.
                ++i;
                buf = plain;
                pos = 0;
            }
            return true;
        }

        @Override public int read() throws IOException {
            if (!fill()) return -1;
            return buf[pos++] & 0xff;
        }

        @Override public int read(byte[] b, int off, int n) throws IOException {
            if (!fill()) return -1;
            // Returns at most what is left of the current record; a 64 KiB request with 10 bytes
            // left returns 10.
            int k = Math.min(n, buf.length - pos);
            System.arraycopy(buf, pos, b, off, k);
            pos += k;
            return k;
        }
    }

}
