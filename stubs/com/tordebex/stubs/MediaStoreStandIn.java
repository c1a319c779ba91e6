package com.tordebex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * Stand-in for Android's MediaStore Downloads, which Robolectric lacks: a provider on the "media"
 * authority whose rows live in an in-memory SQLite table (so the caller's selection, arguments and
 * order apply as written) and whose files live in a folder, one per row id.
 */
public final class MediaStoreStandIn extends ContentProvider {

    private SQLiteDatabase db;
    private File dir;

    public static MediaStoreStandIn install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        return Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info).get();
    }

    @Override public boolean onCreate() {
        dir = new File(getContext().getCacheDir(), "Download");
        dir.mkdirs();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
            + " mime_type TEXT, relative_path TEXT, is_pending INTEGER, date_added INTEGER)");
        return true;
    }

    @Override public Uri insert(Uri uri, ContentValues v) {
        v = new ContentValues(v);
        // date_added is set in milliseconds here, whereas MediaStore keeps it in seconds.
        v.put("date_added", System.currentTimeMillis());
        return ContentUris.withAppendedId(uri, db.insert("downloads", null, v));
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Like delete below, this acts only on the row whose id ends the URI and ignores the caller's
     * selection and arguments, which MediaStore applies.
     */
    @Override public int update(Uri uri, ContentValues v, String where, String[] args) {
        return db.update("downloads", v, "_id = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
        return db.query("downloads", projection, where, args, null, null, order);
    }

    @Override public int delete(Uri uri, String where, String[] args) {
        new File(dir, uri.getLastPathSegment()).delete();
        return db.delete("downloads", "_id = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override public String getType(Uri uri) { return null; }
}
