/*
 * Keeps the app reachable while it is closed, as a foreground service with two threads. The poll
 * thread long-polls the push endpoint, rings for incoming calls and posts message notifications.
 * The sync thread pages messages and chats into LocalStore, downloads media in encrypted form and
 * runs due backups. Both loops read the session (server, sealed token, uid) from shared
 * preferences on every request. They share the `wake` monitor, so poke() or stopAll() cuts their
 * waits short, and the `stop` flag ends them. Static helpers let other components start the
 * service, show or cancel call UI, report pushes and tokens, and read status.
 */
package com.tordebex.app;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Keeps Tordebex running in the background: a long poll on `/api/push/poll` for incoming calls
    and messages, a sync loop into the local store, and media downloads. */
public class SyncService extends Service {

    /**
     * Channel ids and notification ids. FG_ID is the ongoing notice and CALL_ID is the single
     * incoming-call notification. Message notifications take ids from 1000 upward, derived from
     * the chat id.
     */
    static final String CH_BG    = "background";
    static final String CH_MSG   = "messages";
    static final String CH_CALL  = "calls_v26";
    static final int    FG_ID    = 6001;
    static final int    CALL_ID  = 6002;
    static final int    BACKUP_ID = 6003;
    /**
     * One preferences file holds the session, the poll cursor, the push settings and the media
     * policy.
     */
    static final String PREFS = "tordebex_local";

    /** Ids of messages already handled elsewhere; these get no notification. */
    static final java.util.Set<Long> handled = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** The running instance, if any. */
    static volatile SyncService running;
    /**
     * When true, message and call notifications are suppressed, and the poll loop treats the app
     * as active.
     */
    static volatile boolean appVisible;
    /**
     * A human-readable state, written by both loops and signedOut; info() reports it only while an
     * instance is running.
     */
    static volatile String status = "Starting";
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * The token is sealed by TordebexCrypto before it is stored. Any exception, including a
     * sealing failure or a null token failing in getBytes, discards the whole edit, so nothing is
     * written.
     */
    static void saveSession(Context c, String server, String token, String edition, long uid, String name) {
        try {
            prefs(c).edit()
                .putString("server", server)
                .putString("token", TordebexCrypto.seal(token.getBytes(StandardCharsets.UTF_8)))
                .putString("edition", edition)
                .putLong("uid", uid)
                .putString("name", name)
                .apply();
        } catch (Exception e) {}
    }

    static void clearSession(Context c) {
        // Only the token and the poll cursor are removed; server, uid and local data stay.
        // Dropping pollSince makes the next session's first poll start without a cursor.
        prefs(c).edit().remove("token").remove("pollSince").apply();
        if (running != null) running.stopAll();
        ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).cancelAll();
    }
    static String token(Context c) {
        // Returns null both when nothing is stored and when unsealing fails, so an unreadable
        // value behaves like being signed out.
        String stored = prefs(c).getString("token", null);
        if (stored == null) return null;
        try {
            return new String(TordebexCrypto.unseal(stored), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
    static long uid(Context c) { return prefs(c).getLong("uid", 0); }
    /** Push-only mode: the App was built with FCM and the server accepted our token. */
    static boolean pushMode(Context c) {
        // Push mode needs all three conditions: the Push class is present, an FCM token is stored,
        // and uploadPushToken recorded the server's "enabled" answer as pushServer.
        return pushBuilt() && prefs(c).getString("fcmToken", null) != null
            && prefs(c).getBoolean("pushServer", false);
    }

    /** User-visible background mode. Defaults ON when we're on polling (no push), OFF in
        push mode. */
    static boolean enabled(Context c) {
        // The default depends on the mode and is not stored.
        return prefs(c).getBoolean("background", !pushMode(c));
    }

    /** Starts the foreground service when signed in and either background mode or push mode is on. */
    static void start(Context c) {
        // Requires a token and a nonzero uid, plus either background mode or push mode. Resetting
        // lastActive makes the poll loop's one-minute idle shutdown count from this start. A
        // refused startForegroundService is ignored.
        if (token(c) == null || uid(c) == 0 || (!enabled(c) && !pushMode(c))) return;
        lastActive = System.currentTimeMillis();
        Intent i = new Intent(c, SyncService.class);
        try { c.startForegroundService(i); } catch (Exception e) {}
    }

    /** Wake the poll and sync loops now instead of waiting for their timeouts. */
    static void poke() {
        // The local copy keeps a concurrent onDestroy, which nulls `running`, from causing a null
        // dereference. notifyAll wakes both the poll loop's backoff sleep and the sync loop's 60 s
        // wait. A long-poll request already in flight is not interrupted.
        SyncService s = running;
        if (s != null) synchronized (s.wake) { s.wake.notifyAll(); }
    }

    /**
     * Each thread is created once per instance. onStartCommand only creates one while the field is
     * null, so repeated start commands never spawn duplicates.
     */
    private Thread pollThread, workThread;
    /**
     * Set by stopAll and onDestroy. Both loops check it at the top of each pass; the sync loop
     * also checks it between pages and downloads.
     */
    private volatile boolean stop = false;
    /**
     * The monitor that both loops wait on and that poke() notifies.
     */
    private final Object wake = new Object();

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // Channels must exist before the foreground notification is built on CH_BG.
        // startForeground has to follow startForegroundService promptly, so it comes before any
        // other work.
        channels(this);
        Notification n = new Notification.Builder(this, CH_BG)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle(getString(R.string.app_name) + " is running")
            .setContentText("So messages and calls reach you when the app is closed")
            .setContentIntent(openApp(0, null))
            .setOngoing(true)
            .build();
        // If the service cannot enter the foreground, it stops and asks not to be restarted.
        try {
            // Android 14+ needs a foreground service type
            if (Build.VERSION.SDK_INT >= 34) startForeground(FG_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            else startForeground(FG_ID, n);
        } catch (Exception e) { stopSelf(); return START_NOT_STICKY; }

        // "Decline" on a call notification: drop the notification and tell the server.
        if (intent != null && "decline".equals(intent.getAction())) {
            // A null id makes cancelIncomingCall take down whatever call is shown. The decline
            // request runs on its own thread, since network calls are not allowed on the main
            // thread.
            String callId = intent.getStringExtra("callId");
            cancelIncomingCall(this, null);
            new Thread(() -> { try { http("POST", "/api/push/calls/" + callId + "/decline", null); } catch (Exception e) {} }).start();
        }

        // Checked after decline handling, so a decline is still attempted before the service stops
        // for lack of a token.
        if (token(this) == null) { stopSelf(); return START_NOT_STICKY; }
        running = this;
        if (pollThread == null) {
            // Reset so that a restart on the same instance after stopAll can poll again.
            stop = false;
            pollThread = new Thread(this::pollLoop, "tordebex-poll"); pollThread.start();
        }
        if (workThread == null) { workThread = new Thread(this::workLoop, "tordebex-sync"); workThread.start(); }
        // After a sticky restart, Android passes a null intent; the null check on the decline
        // branch covers that.
        return START_STICKY;   // restart if killed
    }

    void stopAll() {
        // Setting `stop` and poking lets both loops exit at their next check. An in-flight poll
        // can still take up to its 40 s read timeout.
        stop = true; poke();
        try { stopForeground(true); } catch (Exception e) {}
        stopSelf();
    }

    /**
     * `running` is cleared only if it still points at this instance.
     */
    @Override public void onDestroy() { stop = true; poke(); if (running == this) running = null; super.onDestroy(); }

    // ── channels ────────────────────────────────────────────────────────────

    static void channels(Context c) {
        // Channel creation is repeated on each start command and before each call UI. Android
        // keeps a channel's sound and vibration once created, so edits here reach only new channel
        // ids.
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel bg = new NotificationChannel(CH_BG, "Running in the background", NotificationManager.IMPORTANCE_MIN);
        bg.setShowBadge(false); nm.createNotificationChannel(bg);

        NotificationChannel msg = new NotificationChannel(CH_MSG, "Messages and calls", NotificationManager.IMPORTANCE_HIGH);
        msg.enableVibration(true);
        nm.createNotificationChannel(msg);

        // The call channel rings with the ringtone, like a phone call.
        NotificationChannel call = new NotificationChannel(CH_CALL, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
        call.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        call.enableVibration(true);
        // The pattern waits 0 ms, vibrates 800 ms, pauses 600 ms, vibrates 800 ms, then pauses 600
        // ms.
        call.setVibrationPattern(new long[]{ 0, 800, 600, 800, 600 });
        call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(call);
    }

    // ── network ─────────────────────────────────────────────────────────────

    private java.net.HttpURLConnection conn(String method, String path, int readTimeout) throws Exception {
        // The URL is the stored server string followed by the path. The token is read fresh for
        // each request, so removing it takes effect on the next call.
        String server = prefs(this).getString("server", null);
        if (server == null) throw new Exception("no server");
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server + path).openConnection();
        c.setRequestMethod(method);
        // Connecting times out after 15 s; the read timeout comes from the caller, 40 s for the
        // long poll.
        c.setConnectTimeout(15000); c.setReadTimeout(readTimeout);
        c.setUseCaches(false);
        String tok = token(this);
        if (tok != null) c.setRequestProperty("Authorization", "Bearer " + tok);
        c.setRequestProperty("X-Tordebex-Edition", prefs(this).getString("edition", "personal"));
        c.setRequestProperty("User-Agent", "TordebexAndroid/1.8 (background)");
        return c;
    }

    /** @throws HttpError on an answer of 400 or above, another exception on network failure */
    String http(String method, String path, String body) throws Exception {
        return http(method, path, body, 30000);
    }

    /**
     * Writes the JSON body if one is given. A status of 400 or above becomes HttpError before any
     * body is read. Otherwise the whole response is returned as UTF-8 text, and the connection is
     * closed in every case.
     */
    String http(String method, String path, String body, int readTimeout) throws Exception {
        java.net.HttpURLConnection c = conn(method, path, readTimeout);
        try {
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes("UTF-8")); }
            }
            int code = c.getResponseCode();
            if (code >= 400) throw new HttpError(code);
            try (java.io.InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[16384]; int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
                return out.toString("UTF-8");
            }
        } finally { c.disconnect(); }
    }

    /**
     * Carries the status code so callers can tell 401 apart from other failures.
     */
    static class HttpError extends Exception { final int code; HttpError(int c) { super("HTTP " + c); code = c; } }

    /** On 401 the session is gone: drop the stored token and stop; local data stays. */
    private void signedOut(HttpError e) {
        // Only 401 acts here; any other code leaves handling to the caller's backoff or retry.
        // With the token removed, token() returns null, and start() refuses until a new session is
        // saved.
        if (e.code != 401) return;
        status = "Logged out";
        prefs(this).edit().remove("token").apply();
        stopAll();
    }

    // ── poll loop ───────────────────────────────────────────────────────────

    private String ringing = null;

    private void pollLoop() {
        // The backoff doubles after each failure up to 60 s (2, 4, 8, 16, 32, 60 s) and returns to
        // 2 s after any successful answer.
        long backoff = 2000;
        PowerManager.WakeLock wl = null;
        while (!stop) {
            try {
                // -1 means no cursor yet, and then no since parameter is sent. A stored cursor
                // lets the server resend messages after a restart.
                long since = prefs(this).getLong("pollSince", -1);
                String q = "/api/push/poll?wait=25"
                    + (since >= 0 ? "&since=" + since : "")               // recovers messages after cleanup/restart
                    + (ringing != null ? "&ring=" + ringing : "");
                // The 40 s read timeout covers the server's 25 s wait plus a margin, so an idle
                // long poll normally ends before a timeout error.
                JSONObject d = new JSONObject(http("GET", q, null, 40000)); // server wait + margin

                // keep the CPU awake while handling the answer
                wl = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tordebex:notify");
                // The 15 s timeout releases the lock by itself if handling throws before the
                // explicit release. A new lock object is made for each answer.
                wl.acquire(15000);

                status = "Connected";
                // The cursor falls back to max(since, 0) when there is no lastId. For example,
                // since -1 with no lastId stores 0, and the next poll sends since=0.
                prefs(this).edit().putLong("pollSince", d.optLong("lastId", Math.max(since, 0))).apply();
                handleCalls(d.optJSONArray("calls"));
                JSONArray msgs = d.optJSONArray("messages");
                // poke() makes the sync loop fetch now. Notifying runs on its own thread because
                // notifyMessages first sleeps 2.5 s, which would otherwise delay the next poll.
                if (msgs != null && msgs.length() > 0) { poke(); new Thread(() -> notifyMessages(msgs)).start(); }
                if (wl.isHeld()) wl.release();
                backoff = 2000;

                // In push mode with background off, stop polling after a minute with no messages,
                // no ringing call and the App not visible.
                if ((msgs != null && msgs.length() > 0) || ringing != null || appVisible) lastActive = System.currentTimeMillis();
                // Example: with no messages, no ringing call and the app hidden since t, the first
                // answer after t+60 s ends the service. Since one poll can last 25 s, the stop may
                // come up to about that much later.
                if (!enabled(this) && pushMode(this) && !appVisible && ringing == null
                        && System.currentTimeMillis() - lastActive > 60000) { status = "Push"; stopAll(); return; }
            } catch (HttpError e) {
                // A 401 stops the service here. The loop still sleeps once, then sees `stop` and
                // exits.
                signedOut(e);
                sleep(backoff); backoff = Math.min(backoff * 2, 60000);
            } catch (Exception e) {
                // This covers network errors and unparseable answers alike. The wake lock is
                // released here because the success path may not have reached its release.
                status = "Waiting for internet";
                if (wl != null && wl.isHeld()) wl.release();
                sleep(backoff);
                backoff = Math.min(backoff * 2, 60000);
            }
        }
    }

    /**
     * Waiting on `wake` instead of Thread.sleep lets poke() and stopAll() end the pause early;
     * interrupts are ignored.
     */
    private void sleep(long ms) { synchronized (wake) { try { wake.wait(ms); } catch (InterruptedException e) {} } }

    /**
     * Shared by start(), which resets it, and the poll loop, which refreshes it on activity and
     * compares against it.
     */
    static volatile long lastActive = 0;

    // ── notifications ───────────────────────────────────────────────────────

    private boolean canNotify() {
        // Before API 33 no runtime permission is needed to post notifications.
        return Build.VERSION.SDK_INT < 33 || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The request code is chatId % 100000, so distinct chats usually get distinct PendingIntents,
     * and FLAG_UPDATE_CURRENT refreshes the extras of an existing one. Chat 0 adds no openChat
     * extra and uses code 0.
     */
    private PendingIntent openApp(long chatId, String extra) {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (chatId > 0) i.putExtra("openChat", chatId);
        return PendingIntent.getActivity(this, (int) (chatId % 100000), i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The last few message lines per chat, shown in that chat's notification. */
    private final Map<Long, List<String>> lines = new HashMap<>();

    /**
     * Example: chat 42 already holds 6 lines and a new message arrives. The list grows to 7, the
     * oldest is dropped back to 6, the summary reads "6 new messages", and the notification id is
     * 42 % 100000 + 1000 = 1042.
     */
    private void notifyMessages(JSONArray msgs) {
        // wait for WebView and only notify what it did not show
        try { Thread.sleep(2500); } catch (InterruptedException e) {}
        // Without permission, the batch is dropped without touching `lines`.
        if (!canNotify()) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Map<Long, String> titles = new HashMap<>();
        // The notifier threads and clearMessageNotifications share lines; hold it across both loops.
        synchronized (lines) {
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject m = msgs.optJSONObject(i); if (m == null) continue;
                long id = m.optLong("id");
                // remove() both tests and consumes the id, so each entry in `handled` suppresses
                // one notification at most. While the app is visible, nothing from the batch is
                // recorded in `lines`.
                if (appVisible || handled.remove(id)) continue;
                long chat = m.optLong("chatId");
                // Group messages are prefixed with the sender's name.
                String body = (m.optBoolean("group") ? m.optString("sender") + ": " : "") + m.optString("text");
                List<String> l = lines.get(chat); if (l == null) { l = new ArrayList<>(); lines.put(chat, l); }
                l.add(body);
                while (l.size() > 6) l.remove(0);
                // One title per chat; a later message in the same batch overwrites an earlier
                // title.
                titles.put(chat, m.optString("title", getString(R.string.app_name)));
            }
            // Only chats touched by this batch are re-posted, each with all of its kept lines.
            for (Map.Entry<Long, String> e : titles.entrySet()) {
                long chat = e.getKey();
                List<String> l = lines.get(chat);
                Notification.InboxStyle s = new Notification.InboxStyle();
                for (String line : l) s.addLine(line);
                if (l.size() > 1) s.setSummaryText(l.size() + " new messages");
                Notification.Builder b = new Notification.Builder(this, CH_MSG)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle(e.getValue())
                    .setContentText(l.get(l.size() - 1))
                    .setStyle(s)
                    .setNumber(l.size())                    // the launcher badge
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setContentIntent(openApp(chat, null))
                    .setGroup("tordebex-messages")
                    .setWhen(System.currentTimeMillis()).setShowWhen(true);
                nm.notify((int) (chat % 100000) + 1000, b.build());
            }
        }
    }

    /** Chat was opened — no message trace left in the status bar. */
    static void clearMessageNotifications(Context c) {
        // Clearing under the same lock as notifyMessages keeps a running notifier from iterating a
        // list while it is emptied. The loop then cancels every active notification with an id
        // from 1000 to 100999, the range notifyMessages uses.
        SyncService s = running; if (s != null) synchronized (s.lines) { s.lines.clear(); }
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
            int id = sbn.getId();
            if (id >= 1000 && id < 101000) nm.cancel(id);
        }
    }

    private void handleCalls(JSONArray calls) {
        // Only the first call in the answer is considered.
        JSONObject c = calls != null && calls.length() > 0 ? calls.optJSONObject(0) : null;
        String callId = c == null ? null : c.optString("callId");

        // With no call, any ringing call is taken down and `ringing` cleared, so the next poll
        // stops sending &ring=.
        if (callId == null) {
            if (ringing != null) cancelIncomingCall(this, null);
            ringing = null;
            return;
        }
        // The same id as last time does nothing, so the notification is not re-posted on every
        // poll.
        if (callId.equals(ringing)) return;
        ringing = callId;
        // The caller name falls back to "Tordebex" when "from" or its name is missing.
        showIncomingCall(this, callId, c.optJSONObject("from") != null ? c.optJSONObject("from").optString("name", "Tordebex") : "Tordebex", c.optBoolean("video"));
    }

    /**
     * Shared by the poll thread and other callers; the synchronized static methods serialize every
     * read-then-write of it.
     */
    static volatile String shownCall = null;

    /**
     * shownCall is set before the visibility and permission checks. A repeat of the same id is
     * therefore ignored even if nothing was shown the first time.
     */
    static synchronized void showIncomingCall(Context ctx, String callId, String callerName, boolean video) {
        if (callId == null || callId.equals(shownCall)) return;
        shownCall = callId;
        // With the App open, the App shows the call itself.
        if (appVisible) return;
        if (Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;

        // Hand incoming calls to Android Telecom first. If it cannot take the call, the
        // notification below keeps the call reachable.
        if (TordebexConnectionService.incoming(ctx, callId, callerName, video)) return;

        // Reached only when TordebexConnectionService.incoming returns false.
        postCallUi(ctx, callId, callerName, video);
    }

    static void postCallUi(Context ctx, String callId, String callerName, boolean video) {
        if (callId == null) return;
        // Ensures CH_CALL exists even when the service has not run in this process.
        channels(ctx);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);

        // Tapping the notification opens the App with the call; "Answer" opens it answering.

        Intent open = new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("callId", callId).putExtra("answer", false);
        Intent answer = new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("callId", callId).putExtra("answer", true);

        // The request codes 71, 72 and 73 are fixed, so each call's PendingIntents replace the
        // previous call's through FLAG_UPDATE_CURRENT. There is only ever one call notification,
        // CALL_ID.
        PendingIntent openPi   = PendingIntent.getActivity(ctx, 71, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent answerPi = PendingIntent.getActivity(ctx, 72, answer, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Declining without opening the App goes through this service.
        Intent declineIntent = new Intent(ctx, SyncService.class).setAction("decline").putExtra("callId", callId);
        // A foreground-service intent fits because onStartCommand calls startForeground before
        // handling the decline action.
        PendingIntent declinePi = PendingIntent.getForegroundService(ctx, 73, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The notification removes itself after 46 s if nobody answers or declines.
        Notification.Builder b = new Notification.Builder(ctx, CH_CALL)
            .setSmallIcon(ctx.getApplicationInfo().icon)
            .setContentTitle(callerName)
            .setContentText(video ? "Incoming video call" : "Incoming voice call")
            .setCategory(Notification.CATEGORY_CALL)
            .setFullScreenIntent(openPi, true)      // rings like a phone, on the lock screen
            .setContentIntent(openPi)
            .setOngoing(true)
            .setAutoCancel(true)
            .setTimeoutAfter(46000)
            .setVisibility(Notification.VISIBILITY_PUBLIC);

        // CallStyle needs API 31 and a Person; older versions get two plain Decline and Answer
        // actions with the same intents.
        if (Build.VERSION.SDK_INT >= 31) {
            b.setStyle(Notification.CallStyle.forIncomingCall(
                new Person.Builder().setName(callerName).setImportant(true).build(), declinePi, answerPi));
        } else {
            b.addAction(new Notification.Action.Builder(null, "Decline", declinePi).build());
            b.addAction(new Notification.Action.Builder(null, "Answer", answerPi).build());
        }

        // Insistent: the sound repeats until the notification is answered, declined or times out.
        Notification n = b.build();
        // The flag is set on the built Notification, since the builder calls above do not set it.
        n.flags |= Notification.FLAG_INSISTENT;
        nm.notify(CALL_ID, n);

        // Locked or asleep: also start MainActivity directly, if the App may draw over other apps.
        try {
            KeyguardManager km = (KeyguardManager) ctx.getSystemService(KEYGUARD_SERVICE);
            PowerManager pm = (PowerManager) ctx.getSystemService(POWER_SERVICE);
            // "Away" means the keyguard is locked or the screen is not interactive.
            boolean away = (km != null && km.isKeyguardLocked()) || (pm != null && !pm.isInteractive());
            // Starting the activity directly from the background is attempted only when overlay
            // permission is granted; failures are ignored.
            if (away && android.provider.Settings.canDrawOverlays(ctx)) ctx.startActivity(open);
        } catch (Exception e) {}

        // turn the screen on long enough for the answer Activity to come up
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(POWER_SERVICE);
            // The lock is never released explicitly; its 10 s timeout ends it.
            pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tordebex:call")
              .acquire(10000);
        } catch (Exception e) {}
    }

    /** The call is over: take the notification down and end the Telecom call. */
    static synchronized void cancelIncomingCall(Context ctx, String callId) {
        // A null callId cancels whatever is shown. A non-null id is acted on only when it matches
        // shownCall, or when nothing is recorded as shown.
        if (callId != null && shownCall != null && !callId.equals(shownCall)) return;   // a different, newer call

        ((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE)).cancel(CALL_ID);

        // The Telecom side is ended with a remote cause, passing the same callId, which may be
        // null.
        TordebexConnectionService.end(callId, android.telecom.DisconnectCause.REMOTE);

        // Clearing it lets the same call id be shown again later.
        shownCall = null;
    }

    // ── FCM push token ──────────────────────────────────────────────────────

    /** Tells the server that a push arrived. Fire and forget. */
    static void ackPush(Context c, String callId) {
        // The application context keeps the thread from holding the caller.
        Context app = c.getApplicationContext();
        new Thread(() -> {
            try {
                String server = prefs(app).getString("server", null);
                String tok = token(app);
                if (server == null || tok == null) return;
                // lastPush is recorded before the request, so it reflects a received push even
                // when the acknowledgement fails.
                prefs(app).edit().putLong("lastPush", System.currentTimeMillis()).apply();
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(server + "/api/push/received").openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(15000); conn.setReadTimeout(20000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Authorization", "Bearer " + tok);
                conn.setRequestProperty("X-Tordebex-Edition", prefs(app).getString("edition", "personal"));
                conn.setRequestProperty("Content-Type", "application/json");
                // A null callId is sent as an empty string.
                String body = new JSONObject().put("callId", callId == null ? "" : callId).toString();
                try (OutputStream os = conn.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
                // Reading the response code completes the request; the body is ignored.
                conn.getResponseCode(); conn.disconnect();
            } catch (Exception e) {}
        }, "tordebex-push-ack").start();
    }

    /** Stores the push token and uploads it if signed in. */
    static void uploadPushToken(Context c, String tok) {
        // An empty or null token changes nothing, not even local state.
        if (tok == null || tok.isEmpty()) return;
        // The token is stored before the upload, so pushMode's fcmToken condition holds even if
        // the upload fails. pushServer changes only on a successful answer.
        prefs(c).edit().putString("fcmToken", tok).apply();
        Context app = c.getApplicationContext();
        new Thread(() -> {
            try {
                String server = prefs(app).getString("server", null);
                String t = token(app);
                // Returns without retrying; the token stays stored locally for a later call.
                if (server == null || t == null) return;          // not signed in yet
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(server + "/api/push/fcm-token").openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(15000); conn.setReadTimeout(20000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Authorization", "Bearer " + t);
                conn.setRequestProperty("X-Tordebex-Edition", prefs(app).getString("edition", "personal"));
                conn.setRequestProperty("Content-Type", "application/json");
                String body = new JSONObject().put("token", tok).put("app", app.getPackageName()).toString();
                try (OutputStream os = conn.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
                // A missing or unparseable "enabled" leaves `on` false, which turns push mode off.
                if (conn.getResponseCode() < 400) {
                    boolean on = false;
                    try (java.io.InputStream in = conn.getInputStream()) {
                        ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n;
                        while ((n = in.read(b)) > 0) o.write(b, 0, n);
                        on = new JSONObject(new String(o.toByteArray(), "UTF-8")).optBoolean("enabled");
                    } catch (Exception e) {}
                    // fcmSent pairs the push token with a hash of the session token it was sent
                    // under.
                    prefs(app).edit().putString("fcmSent", tok + "|" + t.hashCode()).putBoolean("pushServer", on).apply();
                }
                conn.disconnect();
            } catch (Exception e) {}
        }, "tordebex-push-token").start();
    }

    // ── reflection bridge to the push layer (absent in polling builds) ─────

    static void startPush(Context c) {
        // The Push class is looked up by name so this compiles without it. Any failure, not only a
        // missing class, is ignored.
        try {
            Class<?> push = Class.forName("com.tordebex.app.Push");
            push.getMethod("start", Context.class).invoke(null, c);
        } catch (ClassNotFoundException e) {
            // polling build — nothing to do
        } catch (Throwable t) {}
    }

    static boolean pushBuilt() {
        // Returns true exactly when the Push class can be loaded.
        try { Class.forName("com.tordebex.app.Push"); return true; } catch (Throwable t) { return false; }
    }

    // ── sync loop ───────────────────────────────────────────────────────────

    private void workLoop() {
        // Starting both at 0 makes the first pass do the step-back re-sync and the chat fetch.
        long lastChats = 0, lastFull = 0;
        while (!stop) {
            try {
                LocalStore store = LocalStore.get(this, uid(this));
                long syncId = store.metaLong("syncId");
                // Every six hours, step back 1000 ids and sync them again
                long now = System.currentTimeMillis();
                // Example: a stored syncId of 5400 is fetched from 4400 on the first pass and
                // every 21600000 ms (6 h) after, never below 0.
                if (now - lastFull > 21600000) { syncId = Math.max(0, syncId - 1000); lastFull = now; }
                boolean unknownChats = false;
                // This allows at most 200 pages of 300, or 60000 messages, per cycle.
                for (int page = 0; page < 200 && !stop; page++) {
                    String q = "/api/sync/messages?limit=300&since=" + syncId;
                    JSONObject d = new JSONObject(http("GET", q, null));
                    JSONArray arr = d.getJSONArray("messages");
                    if (arr.length() > 0) {
                        store.putMessages(arr);
                        for (int i = 0; i < arr.length(); i++)
                            if (store.chat(arr.getJSONObject(i).optLong("chatId")) == null) unknownChats = true;
                    }
                    // The cursor only moves forward; a missing lastId keeps it.
                    syncId = Math.max(syncId, d.optLong("lastId", syncId));
                    // The cursor is saved after each page so progress survives a later failure.
                    // Because it is written only when larger, the step-back never lowers the
                    // stored value.
                    if (syncId > store.metaLong("syncId")) store.setMeta("syncId", String.valueOf(syncId));
                    // A missing "more" counts as false and ends paging.
                    if (!d.optBoolean("more")) break;
                }
                // Fetch chats when a message names an unknown chat, else every half hour
                if (unknownChats || System.currentTimeMillis() - lastChats > 1800000) {
                    store.putChats(new JSONArray(http("GET", "/api/sync/chats", null)));
                    lastChats = System.currentTimeMillis();
                }
                downloadMedia(store);
                BackupManager.runIfDue(this);
                // Any failure before this line, including one in downloads or backup, skips the
                // "Up to date" status.
                status = "Up to date";
            } catch (HttpError e) {
                signedOut(e);
            } catch (Exception e) {
                status = "Waiting for internet";
            }
            // The loop waits 60 s between passes unless poke() or stop wakes it.
            synchronized (wake) { try { wake.wait(60000); } catch (InterruptedException ignored) {} }
        }
    }

    /** True when the active network is not metered. */
    static boolean unmetered(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(CONNECTIVITY_SERVICE);
        // With no active network, or no capabilities for it, the result is false, which counts as
        // metered.
        Network n = cm.getActiveNetwork();
        NetworkCapabilities caps = n == null ? null : cm.getNetworkCapabilities(n);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    private void downloadMedia(LocalStore store) throws Exception {
        // Policy "always", the default, downloads regardless of network; "wifi" limits young files
        // on metered networks.
        String policy = prefs(this).getString("media", "always");
        boolean unmetered = unmetered(this);

        byte[] key = TordebexCrypto.dataKey(this);
        // The 200 MiB budget is checked before each file, so the last file of a cycle can exceed
        // it.
        long budget = 200L * 1024 * 1024;                 // bytes per cycle
        // Each job holds a file name and, at index 1, a time in milliseconds. At most 40 jobs are
        // considered per cycle.
        for (String[] job : store.missingMedia(40)) {
            if (stop || budget <= 0) break;
            String name = job[0];
            long age = System.currentTimeMillis() - Long.parseLong(job[1]);
            // Wi‑Fi-only: on a metered network skip files younger than ten days; older ones download anyway.
            if ("wifi".equals(policy) && !unmetered && age < 10L * 86400000) continue;
            java.net.HttpURLConnection c = conn("GET", "/uploads/" + name, 60000);
            try {
                int code = c.getResponseCode();
                // 404 and 410 mark the file gone so it is not requested again. Other errors abort
                // the whole cycle through HttpError, and workLoop signs out on 401.
                if (code == 404 || code == 410) { store.markGone(name); continue; }
                if (code >= 400) throw new HttpError(code);
                File out = store.mediaFile(name);
                // Writing to a .part file and renaming it means the final name only ever holds a
                // complete encrypted file.
                File part = new File(out.getPath() + ".part");
                long n;
                try (java.io.InputStream in = c.getInputStream();
                     java.io.FileOutputStream fos = new java.io.FileOutputStream(part)) {
                    // The byte count returned by encryptStream is what is charged against the
                    // budget and recorded in the store.
                    n = TordebexCrypto.encryptStream(key, in, fos);     // never a plaintext copy on disk
                }
                // If the rename fails, the partial file is deleted and the file stays missing for
                // the next cycle.
                if (part.renameTo(out)) { store.markMedia(name, n); budget -= n; }
                else part.delete();
            } finally { c.disconnect(); }
        }
    }

    // ── info for the UI ─────────────────────────────────────────────────────

    static JSONObject info(Context c) {
        // Any exception stops filling but still returns the fields collected so far.
        JSONObject o = new JSONObject();
        try {
            SharedPreferences p = prefs(c);
            o.put("background", enabled(c));
            o.put("running", running != null);
            // "Off" is reported whenever no instance is running, whatever `status` last held.
            o.put("status", running != null ? status : "Off");
            o.put("media", p.getString("media", "always"));
            o.put("push", pushBuilt());
            o.put("pushToken", p.getString("fcmToken", null) != null);
            o.put("pushMode", pushMode(c));
            o.put("telecom", TordebexConnectionService.wanted());
            long uid = uid(c);
            // Store statistics are added only with a signed-in uid; uid 0 skips them.
            if (uid > 0) {
                LocalStore store = LocalStore.get(c, uid);
                o.put("messages", store.count("msgs"));
                o.put("chats", store.count("chats"));
                o.put("files", store.mediaNames().size());
                o.put("bytes", store.sizeOnPhone());
                o.put("syncId", store.metaLong("syncId"));
            }
            String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
            o.put("brand", brand.toLowerCase(java.util.Locale.ROOT));
            o.put("overlay", android.provider.Settings.canDrawOverlays(c));
            o.put("lastPush", prefs(c).getLong("lastPush", 0));
            o.put("batteryFree", ((PowerManager) c.getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(c.getPackageName()));
            o.put("notifications", Build.VERSION.SDK_INT < 33 || c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
            // Android 14+ may deny full-screen intents; report whether they are allowed.
            boolean full = true;
            // Below API 34 full-screen intents are reported as allowed.
            if (Build.VERSION.SDK_INT >= 34) {
                full = ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).canUseFullScreenIntent();
            }
            o.put("fullScreen", full);
            BackupManager.addInfo(c, o);
        } catch (Exception e) {}
        return o;
    }

    /** Next run at the "HH:mm" slot (default 02:00), daily, weekly or monthly after the last success. */
    static long nextTime(String at, String every, long lastOk) {
        // An unparseable slot falls back to 02:00. The period is 7 days for "weekly", 30 for
        // "monthly", and 1 day otherwise.
        int h = 2, m = 0;
        try { String[] p = at.split(":"); h = Integer.parseInt(p[0]); m = Integer.parseInt(p[1]); } catch (Exception e) {}
        int days = "weekly".equals(every) ? 7 : "monthly".equals(every) ? 30 : 1;

        // The floor lies at most one day back, so a long outage yields a single catch-up slot
        // instead of many past ones.
        long floor = Math.max(lastOk, System.currentTimeMillis() - 86400000L);   // one catch-up at most
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(floor);
        c.set(Calendar.HOUR_OF_DAY, h); c.set(Calendar.MINUTE, m); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        // After a success, the next slot may fall up to three hours before a full period has passed;
        // with no success yet, the next slot from now.
        long windowEnd = lastOk > 0 ? lastOk + days * 86400000L - 3 * 3600000L : System.currentTimeMillis();
        while (c.getTimeInMillis() < windowEnd) c.add(Calendar.DATE, 1);
        // Example, daily at 02:00 with lastOk yesterday at 02:05 and now today at 01:00. The floor
        // is yesterday at 02:05, so the calendar starts at yesterday 02:00. windowEnd is lastOk +
        // 24 h − 3 h, yesterday at 23:05, so one step gives today at 02:00.
        return c.getTimeInMillis();
    }

}
