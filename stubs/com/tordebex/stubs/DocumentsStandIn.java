package com.tordebex.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * Stand-in for a documents provider behind the system's folder and file pickers, which Robolectric
 * lacks: one folder the user picked, "root", whose documents are the files in a folder here. It
 * speaks DocumentsContract's calls and URIs as a plain provider, since Robolectric hands queries to
 * DocumentsProvider in a form that class refuses.
 */
public final class DocumentsStandIn extends ContentProvider {

    public static final String AUTHORITY = "com.tordebex.stubs.documents";
    private File root;

    public static DocumentsStandIn install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        return Robolectric.buildContentProvider(DocumentsStandIn.class).create(info).get();
    }

    /** The picked folder, as ACTION_OPEN_DOCUMENT_TREE answers it. */
    public static Uri tree() { return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root"); }

    public File folder() { return root; }

    @Override public boolean onCreate() {
        root = new File(getContext().getCacheDir(), "My backups");
        root.mkdirs();
        return true;
    }

    private File file(String id) {
        return id.equals("root") ? root : new File(root, id.substring("root/".length()));
    }

    private void row(MatrixCursor c, String id) {
        File f = file(id);
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
            .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
            .add(Document.COLUMN_LAST_MODIFIED, f.lastModified()).add(Document.COLUMN_SIZE, f.length());
    }

    /** A document, or with ".../children" the documents in it. */
    @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE});
        if (!"children".equals(uri.getLastPathSegment())) row(c, DocumentsContract.getDocumentId(uri));
        else for (String n : root.list()) row(c, "root/" + n);
        return c;
    }

    /** DocumentsContract.createDocument and deleteDocument. */
    @Override public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String id = DocumentsContract.getDocumentId(uri);
        Bundle out = new Bundle();
        if (method.equals("android:deleteDocument")) { file(id).delete(); return out; }
        // A name taken already gets " (1)", " (2)" … before its extension, as Android's providers do.
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        File f = new File(root, name);
        try {
            for (int n = 1; !f.createNewFile(); n++) f = new File(root, name.replaceFirst("(\\.[^.]*)?$", " (" + n + ")$1"));
        } catch (IOException e) { throw new IllegalStateException(e); }
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, "root/" + f.getName()));
        return out;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public String getType(Uri uri) { return null; }
}
