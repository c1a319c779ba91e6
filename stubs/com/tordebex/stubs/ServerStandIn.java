package com.tordebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Tordebex server, which can't be had here: a small HTTP server on a loopback
 * port with its state in memory, serving the endpoints the app calls. Its public methods act as
 * the other side (another user, the server's admin).
 */
public final class ServerStandIn {

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private boolean stopped;
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<Long, JSONObject> chats = new HashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Set<String> removed = new HashSet<>();
    private JSONObject ringing;
    private long lastId;
    /** What the app told it: declined call ids, received acks, the push token. */
    public final List<String> declined = new CopyOnWriteArrayList<>(), received = new CopyOnWriteArrayList<>();
    public volatile String pushToken;
    public volatile boolean pushEnabled;

    public ServerStandIn() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** Ends waiting polls too, so the app's poll thread isn't left hanging. */
    public void stop() {
        synchronized (this) { stopped = true; notifyAll(); }
        http.stop(0);
        pool.shutdown();
    }

    // ── the other side ──────────────────────────────────────────────────

    public synchronized String issueToken(long uid) {
        String t = UUID.randomUUID().toString();
        tokens.put(t, uid);
        return t;
    }

    public synchronized void revoke(String token) { tokens.remove(token); }

    public synchronized void addChat(long id, String title, boolean group) throws Exception {
        chats.put(id, new JSONObject().put("id", id).put("title", title).put("group", group));
    }

    /** A message from sender in that chat; with a file, it names /uploads/fileName. */
    public synchronized long addMessage(long chatId, String sender, String text, String fileName, byte[] file) throws Exception {
        JSONObject chat = chats.get(chatId);
        JSONObject m = new JSONObject().put("id", ++lastId).put("chatId", chatId)
            .put("createdAt", System.currentTimeMillis()).put("text", text).put("sender", sender)
            .put("group", chat != null && chat.getBoolean("group"))
            .put("title", chat != null ? chat.getString("title") : sender);
        if (fileName != null) { uploads.put(fileName, file); m.put("file", "/uploads/" + fileName); }
        messages.add(m);
        notifyAll();
        return lastId;
    }

    public synchronized void ring(String callId, String from, boolean video) throws Exception {
        ringing = new JSONObject().put("callId", callId).put("from", new JSONObject().put("name", from)).put("video", video);
        notifyAll();
    }

    public synchronized void endCall() { ringing = null; notifyAll(); }

    public synchronized void removeUpload(String name) { uploads.remove(name); removed.add(name); }

    // ── the endpoints ───────────────────────────────────────────────────

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            byte[] body = x.getRequestBody().readAllBytes();
            Object out;
            synchronized (this) {
                String auth = x.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !tokens.containsKey(auth.replaceFirst("^Bearer ", ""))) { send(x, 401, "{}"); return; }
                if (path.startsWith("/uploads/")) {
                    String name = path.substring("/uploads/".length());
                    byte[] f = uploads.get(name);
                    if (f == null) { send(x, removed.contains(name) ? 410 : 404, "{}"); return; }
                    x.sendResponseHeaders(200, f.length);
                    try (OutputStream o = x.getResponseBody()) { o.write(f); }
                    return;
                }
                out = answer(path, q, body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : null);
            }
            if (out == null) send(x, 404, "{}");
            else send(x, 200, out.toString());
        } catch (Exception e) {
            send(x, 500, "{}");
        }
    }

    private Object answer(String path, Map<String, String> q, JSONObject body) throws Exception {
        if (path.equals("/api/push/poll")) {
            if (!q.containsKey("since")) return new JSONObject().put("lastId", lastId).put("messages", new JSONArray()).put("calls", calls());
            long since = Long.parseLong(q.get("since"));
            long until = System.currentTimeMillis() + 1000L * Long.parseLong(q.getOrDefault("wait", "25"));
            String ring = q.get("ring");
            for (long left; !stopped && lastId <= since && Objects.equals(ringId(), ring)
                    && (left = until - System.currentTimeMillis()) > 0; ) wait(left);
            return new JSONObject().put("lastId", lastId).put("messages", after(since, Integer.MAX_VALUE)).put("calls", calls());
        }
        if (path.matches("/api/push/calls/[^/]+/decline")) {
            String id = path.split("/")[4];
            declined.add(id);
            if (id.equals(ringId())) endCall();
            return new JSONObject();
        }
        if (path.equals("/api/push/received")) { received.add(body.optString("callId")); return new JSONObject(); }
        if (path.equals("/api/push/fcm-token")) { pushToken = body.getString("token"); return new JSONObject().put("enabled", pushEnabled); }
        if (path.equals("/api/sync/messages")) {
            long since = Long.parseLong(q.getOrDefault("since", "0"));
            JSONArray page = after(since, Integer.parseInt(q.getOrDefault("limit", "300")));
            long last = page.length() > 0 ? page.getJSONObject(page.length() - 1).getLong("id") : Math.max(since, lastId);
            return new JSONObject().put("messages", page).put("lastId", last).put("more", last < lastId);
        }
        if (path.equals("/api/sync/chats")) return new JSONArray(chats.values());
        return null;
    }

    private String ringId() { return ringing == null ? null : ringing.optString("callId"); }

    private JSONArray calls() { return ringing == null ? new JSONArray() : new JSONArray().put(ringing); }

    private JSONArray after(long since, int limit) {
        JSONArray a = new JSONArray();
        for (JSONObject m : messages) if (m.optLong("id") > since && a.length() < limit) a.put(m);
        return a;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            m.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    private static void send(HttpExchange x, int code, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
