/*
 * Keeps one SQLite database and one media folder per account uid, opened once and reused through a
 * static cache. Message and chat arrays are stored as JSON text keyed by id. A message whose
 * "file" names an upload also queues a media row in state 0. markMedia moves a row to 1 once the
 * file is on the phone, and markGone moves it to 2; missingMedia and mediaNames read those states
 * back. A meta table keeps key/value strings, and metaLong reads them as numbers.
 */
package com.tordebex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** One account's messages, chats and media on the phone: a SQLite file and a media folder per uid. */
final class LocalStore {

    interface MessageCallback {
        void message(String json) throws IOException;
    }

    /**
     * One store per uid for the life of the process. Nothing in this class ever removes an entry,
     * so every later get for a uid returns the same open database.
     */
    private static final Map<Long, LocalStore> open = new HashMap<>();

    /**
     * Synchronized so that two threads asking for a new uid at once cannot both construct a store
     * and open the same file twice. Only the first call's Context decides where the files go.
     */
    static synchronized LocalStore get(Context c, long uid) {
        LocalStore s = open.get(uid);
        if (s == null) { s = new LocalStore(c, uid); open.put(uid, s); }
        return s;
    }

    private final SQLiteDatabase db;
    private final File dbFile, media;

    /**
     * Directories are made before openOrCreateDatabase, which cannot create a file in a missing
     * folder. Each table is created only if absent, so reopening an existing file keeps its rows.
     */
    private LocalStore(Context c, long uid) {
        dbFile = c.getDatabasePath("store-" + uid + ".db");
        dbFile.getParentFile().mkdirs();
        media = new File(c.getFilesDir(), "media/" + uid);
        media.mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS msgs (id INTEGER PRIMARY KEY, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS chats (id INTEGER PRIMARY KEY, json TEXT NOT NULL)");
        // state: 0 to fetch, 1 fetched, 2 gone from the server
        db.execSQL("CREATE TABLE IF NOT EXISTS media (name TEXT PRIMARY KEY, createdAt INTEGER, state INTEGER, size INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS meta (k TEXT PRIMARY KEY, v TEXT)");
    }

    /**
     * All rows go in one transaction: if any insert throws, endTransaction runs without
     * setTransactionSuccessful and nothing is kept. Non-object entries are skipped, and an object
     * without "id" is stored under id 0. Example: {"id":5,"file":"/uploads/a.jpg","createdAt":100}
     * replaces msgs row 5 and adds media row (a.jpg, 100, 0, 0).
     */
    private void put(String table, JSONArray arr) {
        db.beginTransaction();
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                ContentValues v = new ContentValues();
                v.put("id", o.optLong("id"));
                v.put("json", o.toString());
                db.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_REPLACE);
                String name = table.equals("msgs") ? uploadName(o.optString("file", null)) : null;
                if (name != null) {
                    // INSERT OR IGNORE keeps an existing media row, so a file already fetched (1)
                    // or gone (2) is not queued again when its message is re-sent.
                    db.execSQL("INSERT OR IGNORE INTO media (name, createdAt, state, size) VALUES (?, ?, 0, 0)",
                        new Object[]{name, o.optLong("createdAt")});
                }
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    void putMessages(JSONArray arr) { put("msgs", arr); }

    void putChats(JSONArray arr) { put("chats", arr); }

    JSONArray chats() throws Exception {
        JSONArray a = new JSONArray();
        try (Cursor c = db.rawQuery("SELECT json FROM chats ORDER BY id", null)) {
            while (c.moveToNext()) a.put(new JSONObject(c.getString(0)));
        }
        return a;
    }

    JSONObject chat(long id) throws Exception {
        try (Cursor c = db.rawQuery("SELECT json FROM chats WHERE id = ?", new String[]{String.valueOf(id)})) {
            // Null when no chat has this id; tests poll this until a chat fetched in the
            // background appears.
            return c.moveToFirst() ? new JSONObject(c.getString(0)) : null;
        }
    }

    /** Every message as stored, in id order. */
    void eachMessage(MessageCallback cb) throws IOException {
        // Hands rows to the callback one at a time instead of building an array. An IOException
        // from the callback stops the loop and still closes the cursor.
        try (Cursor c = db.rawQuery("SELECT json FROM msgs ORDER BY id", null)) {
            while (c.moveToNext()) cb.message(c.getString(0));
        }
    }

    long count(String table) {
        return DatabaseUtils.queryNumEntries(db, table);
    }

    long metaLong(String key) {
        try (Cursor c = db.rawQuery("SELECT v FROM meta WHERE k = ?", new String[]{key})) {
            // 0 when the key was never set. A stored value that is not a number makes
            // Long.parseLong throw.
            return c.moveToFirst() ? Long.parseLong(c.getString(0)) : 0;
        }
    }

    void setMeta(String key, String value) {
        db.execSQL("INSERT OR REPLACE INTO meta (k, v) VALUES (?, ?)", new Object[]{key, value});
    }

    /**
     * Only builds the path inside this uid's media folder; the file may not exist yet.
     */
    File mediaFile(String name) { return new File(media, name); }

    List<String> mediaNames() {
        List<String> l = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT name FROM media WHERE state = 1 ORDER BY name", null)) {
            while (c.moveToNext()) l.add(c.getString(0));
        }
        return l;
    }

    /** {name, createdAt ms} of files still to fetch, newest first. */
    List<String[]> missingMedia(int limit) {
        List<String[]> l = new ArrayList<>();
        // Newest first, so when limit cuts the list the most recent files are fetched before older
        // ones.
        try (Cursor c = db.rawQuery("SELECT name, createdAt FROM media WHERE state = 0 ORDER BY createdAt DESC LIMIT ?",
                new String[]{String.valueOf(limit)})) {
            while (c.moveToNext()) l.add(new String[]{c.getString(0), String.valueOf(c.getLong(1))});
        }
        return l;
    }

    /**
     * Works whether or not put queued the name. An existing row keeps its createdAt, and the
     * UPDATE sets state 1 and size. A name never seen gets a new row stamped with the current
     * time.
     */
    void markMedia(String name, long size) {
        db.execSQL("INSERT OR IGNORE INTO media (name, createdAt, state, size) VALUES (?, ?, 1, ?)",
            new Object[]{name, System.currentTimeMillis(), size});
        db.execSQL("UPDATE media SET state = 1, size = ? WHERE name = ?", new Object[]{size, name});
    }

    void markGone(String name) {
        // A name with no row is left unrecorded.
        db.execSQL("UPDATE media SET state = 2 WHERE name = ?", new Object[]{name});
    }

    long sizeOnPhone() {
        // Adds the database file and the files directly inside the media folder; subfolders are
        // not descended into.
        long n = dbFile.length();
        File[] fs = media.listFiles();
        if (fs != null) for (File f : fs) n += f.length();
        return n;
    }

    /** NAME of "/uploads/NAME" when it is one plain file name, else null. */
    static String uploadName(String path) {
        // Examples: "/uploads/a.jpg" gives "a.jpg"; "/uploads/x/a.jpg", "/uploads/..", "/uploads/"
        // and "/files/a.jpg" give null. This keeps mediaFile inside the media folder.
        if (path == null || !path.startsWith("/uploads/")) return null;
        String n = path.substring("/uploads/".length());
        if (n.isEmpty() || n.contains("/") || n.contains("\\") || n.equals(".") || n.equals("..")) return null;
        return n;
    }
}
