/*
 * Shows the server's page in a WebView and exposes Bridge to its JavaScript as "Tordebex", then
 * starts the sync and push services. Every Bridge method except info returns its JSON through
 * answer, which turns a thrown error into {"error": …}. Calls that open a system picker return at
 * once. onActivityResult later stores that picker's outcome in pickResult, and the page reads it
 * with picked(). onResume and onPause keep SyncService.appVisible in step with the screen.
 */
package com.tordebex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/** The app's one screen: the server's page in a WebView, joined to the app through the bridge. */
public class MainActivity extends Activity {

    /**
     * Request codes for onActivityResult, which treats every code other than PICK_FOLDER and
     * PICK_FILE as SAVE_AS.
     */
    static final int PICK_FOLDER = 1, PICK_FILE = 2, SAVE_AS = 3;

    /** The backup file last picked, and what the last picker gave. */
    private volatile Uri picked;
    /**
     * Volatile because onActivityResult writes these on the main thread while JavascriptInterface
     * methods read them on the WebView's own bridge thread. "{}" means no picker answer yet.
     */
    private volatile String pickResult = "{}";

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "Tordebex");
        setContentView(web);
        // The server saved at sign-in if there is one, else the built-in default from resources.
        web.loadUrl(SyncService.prefs(this).getString("server", getString(R.string.server)));
        SyncService.start(this);
        SyncService.startPush(this);
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // setIntent lets launch() read the newest intent, for example a tapped notification's
        // openChat or a call's answer, instead of the intent that first created the activity.
        setIntent(i);
    }

    @Override protected void onResume() {
        super.onResume();
        // While this is true the poll posts no message notifications, which the tests check.
        SyncService.appVisible = true;
    }

    @Override protected void onPause() {
        SyncService.appVisible = false;
        super.onPause();
    }

    interface Job { JSONObject run() throws Exception; }

    /** A job's JSON answer, {"ok": true} when it has none, {"error": …} when it fails. */
    static String answer(Job j) {
        try {
            JSONObject o = j.run();
            return (o != null ? o : new JSONObject().put("ok", true)).toString();
        } catch (Throwable e) {
            // The innermost cause says what went wrong; a wrong password comes wrapped by the stream.
            while (e.getCause() != null) e = e.getCause();
            try {
                // A cause with no message falls back to its toString, which names its class.
                return new JSONObject().put("error", e.getMessage() != null ? e.getMessage() : e.toString()).toString();
            } catch (Exception x) { return "{}"; }
        }
    }

    private void pick(Intent i, int code) {
        // Reset first, so picked() cannot hand the page the previous picker's result.
        // startActivityForResult is posted to the UI thread because bridge calls arrive on another
        // thread.
        pickResult = "{}";
        runOnUiThread(() -> startActivityForResult(i, code));
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        // data is null when the picker was closed without choosing.
        Uri u = data == null ? null : data.getData();
        pickResult = answer(() -> {
            // A cancelled picker reaches the page as {"error":"Cancelled"}.
            if (result != RESULT_OK || u == null) throw new Exception("Cancelled");
            if (code == PICK_FOLDER) {
                // A persistable grant keeps the folder usable after the app restarts.
                getContentResolver().takePersistableUriPermission(u,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The tree URI is turned into its root document's URI so that displayName can
                // query a document.
                String name = BackupManager.displayName(this,
                    DocumentsContract.buildDocumentUriUsingTree(u, DocumentsContract.getTreeDocumentId(u)));
                SyncService.prefs(this).edit().putString("folder", u.toString()).putString("folderName", name).apply();
                return new JSONObject().put("folder", name);
            }
            if (code == PICK_FILE) {
                picked = u;
                return BackupManager.peek(this, u);
            }
            // Save-as: copies the latest backup into the chosen document. upload() checks that a
            // latest backup exists before opening this picker.
            try (InputStream in = new FileInputStream(BackupManager.latest(this));
                 OutputStream out = getContentResolver().openOutputStream(u)) {
                BackupManager.copy(in, out);
            }
            return new JSONObject().put("saved", BackupManager.displayName(this, u));
        });
    }

    /** What the page calls; each method answers JSON text. */
    class Bridge {
        @JavascriptInterface public String signIn(String server, String token, String edition, long uid, String name) {
            return answer(() -> {
                // The session is saved before the service starts, so the started service can find
                // it.
                SyncService.saveSession(MainActivity.this, server, token, edition, uid, name);
                SyncService.start(MainActivity.this);
                return null;
            });
        }

        @JavascriptInterface public String signOut() {
            return answer(() -> { SyncService.clearSession(MainActivity.this); return null; });
        }

        @JavascriptInterface public String info() {
            // Returned as is, not through answer.
            return SyncService.info(MainActivity.this).toString();
        }

        /** What the app was opened for: {openChat, callId, answer}. */
        @JavascriptInterface public String launch() {
            // Missing extras give 0, null and false. A null callId drops the "callId" key, because
            // org.json's put removes a key given null.
            Intent i = getIntent();
            return answer(() -> new JSONObject().put("openChat", i.getLongExtra("openChat", 0))
                .put("callId", i.getStringExtra("callId")).put("answer", i.getBooleanExtra("answer", false)));
        }

        @JavascriptInterface public String setBackground(boolean on) {
            return answer(() -> {
                SyncService.prefs(MainActivity.this).edit().putBoolean("background", on).apply();
                // Read before start, so turning background off stops whichever instance is
                // running, if any.
                SyncService s = SyncService.running;
                if (on) SyncService.start(MainActivity.this);
                else if (s != null) s.stopAll();
                return null;
            });
        }

        /** "always" or "wifi". */
        @JavascriptInterface public String setMedia(String policy) {
            return answer(() -> { SyncService.prefs(MainActivity.this).edit().putString("media", policy).apply(); return null; });
        }

        /** The page showed this message itself: no notification for it. */
        @JavascriptInterface public String shown(long messageId) {
            // Ids added here are skipped by the poll's notifications. The test adds id 8 before
            // that message exists.
            return answer(() -> { SyncService.handled.add(messageId); return null; });
        }

        @JavascriptInterface public String chatOpened() {
            return answer(() -> { SyncService.clearMessageNotifications(MainActivity.this); return null; });
        }

        @JavascriptInterface public String setBackupPassword(String password) {
            return answer(() -> { BackupManager.setPassword(MainActivity.this, password); return null; });
        }

        @JavascriptInterface public String setBackupKeys(String json) {
            return answer(() -> { BackupManager.setKeys(MainActivity.this, json); return null; });
        }

        /** off, daily, weekly or monthly, at "HH:mm". */
        @JavascriptInterface public String setBackupSchedule(String freq, String time) {
            return answer(() -> { BackupManager.setSchedule(MainActivity.this, freq, time); return null; });
        }

        @JavascriptInterface public String backupNow() {
            // Runs the backup on the bridge thread and answers with create's JSON.
            return answer(() -> BackupManager.create(MainActivity.this, null));
        }

        /** The picker's answer comes later, through picked(). */
        @JavascriptInterface public String chooseBackupFolder() {
            return answer(() -> { pick(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER); return null; });
        }

        @JavascriptInterface public String pickBackup() {
            return answer(() -> {
                pick(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_FILE);
                return null;
            });
        }

        /**
         * Stays "{}" until onActivityResult has run, so the page calls this again until it
         * changes.
         */
        @JavascriptInterface public String picked() {
            return pickResult;
        }

        @JavascriptInterface public String restore(String password) {
            return answer(() -> {
                // picked keeps the last file from pickBackup across calls, so restore can be
                // retried with another password.
                if (picked == null) throw new Exception("Pick a backup file first");
                return BackupManager.restore(MainActivity.this, picked, password, null);
            });
        }

        /** Saves the app's latest backup where the user says. */
        @JavascriptInterface public String upload() {
            return answer(() -> {
                if (BackupManager.latest(MainActivity.this) == null) throw new Exception("Back up first");
                // The suggested name is the saved "lastName", or else "Tordebex-Backup" plus
                // BackupManager.EXT.
                pick(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/octet-stream")
                    .putExtra(Intent.EXTRA_TITLE, SyncService.prefs(MainActivity.this).getString("lastName", "Tordebex-Backup" + BackupManager.EXT)), SAVE_AS);
                return null;
            });
        }
    }
}
