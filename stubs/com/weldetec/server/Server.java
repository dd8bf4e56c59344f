/*
 * Stand-in for the app's server (the WeldeTec HTTP API, its help/terms/privacy pages and the
 * websocket relay), written for this project; it is not the real server. Everything is held in
 * memory. One request per connection (Connection: close); /phone and /viewer upgrade to websocket.
 *
 * Start: Server PORT [INVITE] [APK]. A viewer opens ws://HOST:PORT/viewer?session=ID with the
 * account's Bearer token: it gets what the phone sends, and its text frames go to the phone.
 */
package com.weldetec.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class Server {
    /** How long a sign-in stays valid. */
    static final long TOKEN_MS = 30L * 24 * 3_600_000;

    public final String invite;
    /** The APK file that the download url serves. */
    public volatile Path apk;
    private final ServerSocket listener;
    private final SecureRandom random = new SecureRandom();

    /** email -> password. */
    private final Map<String, String> users = new ConcurrentHashMap<>();
    /** token -> {email, expiry millis}. */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    /** The published release that GET /api/app offers. */
    public long versionCode = 2;
    public String versionName = "1.1";
    public String notes = "Faster start.";

    /** One cast session: its phone link, its viewers and what the phone sent. */
    public static final class Session {
        public final String id, email;
        volatile Ws phone;
        final List<Ws> viewers = new CopyOnWriteArrayList<>();
        public final List<String> texts = new CopyOnWriteArrayList<>();
        public volatile String template, size;
        public volatile int videoFrames, keyframes;
        public volatile long videoBytes;
        public final Map<String, Integer> icons = new ConcurrentHashMap<>();

        Session(String id, String email) { this.id = id; this.email = email; }

        public boolean phoneConnected() { return phone != null; }
    }

    public Server(int port, String invite, Path apk) throws IOException {
        this.invite = invite;
        this.apk = apk;
        listener = new ServerSocket(port);
        Thread t = new Thread(this::acceptLoop, "server");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return listener.getLocalPort(); }

    public void close() throws IOException { listener.close(); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String invite = args.length > 1 ? args[1] : "WELCOME";
        Path apk = Path.of(args.length > 2 ? args[2] : "target/resources.ap_");
        Server s = new Server(port, invite, apk);
        System.out.println("Server stand-in on http://127.0.0.1:" + s.port() + "  invite code: " + invite
                + "  update APK: " + apk);
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                new Thread(() -> serve(s), "server-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---- HTTP ----

    private void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        h.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            URI uri = URI.create(line[1]);
            String auth = headers.getOrDefault("authorization", "");
            String email = auth.startsWith("Bearer ") ? emailFor(auth.substring(7)) : null;
            if (headers.containsKey("sec-websocket-key")) {
                upgrade(s, in, uri, headers.get("sec-websocket-key"), email);
                return;
            }
            OutputStream out = s.getOutputStream();
            String path = uri.getPath();
            if (path.equals("/help") || path.equals("/terms") || path.equals("/privacy")) {
                respond(out, 200, "text/html; charset=utf-8", page(path).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/download/weldetec.apk")) {
                if (Files.isRegularFile(apk)) respond(out, 200, "application/vnd.android.package-archive",
                        Files.readAllBytes(apk));
                else json(out, 404, error("No release file."));
            } else {
                JSONObject req = body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8))
                        : new JSONObject();
                Object[] reply = api(line[0], path, req, email, auth.startsWith("Bearer ") ? auth.substring(7) : null);
                json(out, (Integer) reply[0], (JSONObject) reply[1]);
            }
        } catch (java.net.SocketException closed) {
            // A link that was ended or dropped.
        } catch (Exception e) {
            System.out.println("Server: " + e);
        }
    }

    /** Returns {status, body}. */
    private Object[] api(String method, String path, JSONObject req, String email, String token)
            throws Exception {
        String key = method + " " + path;
        switch (key) {
            case "POST /api/register":
            case "POST /api/login": {
                String mail = req.optString("email").trim().toLowerCase(Locale.ROOT);
                String password = req.optString("password");
                boolean register = key.endsWith("register");
                if (mail.isEmpty() || password.isEmpty() || (register && req.optString("invite").isEmpty()))
                    return reply(400, error(register ? "Email, password and invite code are needed."
                            : "Email and password are needed."));
                if (register) {
                    if (!invite.equals(req.optString("invite").trim()))
                        return reply(403, error("That invite code isn't valid."));
                    if (users.putIfAbsent(mail, password) != null)
                        return reply(409, error("An account with this email already exists."));
                } else if (!password.equals(users.get(mail))) {
                    return reply(401, error("Wrong email or password."));
                }
                String fresh = newId();
                tokens.put(fresh, new Object[] {mail, System.currentTimeMillis() + TOKEN_MS});
                return reply(200, new JSONObject().put("token", fresh)
                        .put("user", new JSONObject().put("email", mail)));
            }
            case "GET /api/app":
                return reply(200, new JSONObject().put("app", new JSONObject()
                        .put("versionCode", versionCode).put("versionName", versionName)
                        .put("notes", notes).put("url", "/download/weldetec.apk")));
            default:
                break;
        }
        if (path.startsWith("/api/") && email == null) return reply(401, error("Please sign in again."));
        switch (key) {
            case "POST /api/logout":
                tokens.remove(token);
                return reply(200, new JSONObject());
            case "POST /api/logout-all":
                tokens.values().removeIf(t -> t[0].equals(email));
                return reply(200, new JSONObject());
            case "GET /api/me":
                // Billing here always answers unpaid.
                return reply(200, new JSONObject().put("user", new JSONObject().put("email", email))
                        .put("billing", new JSONObject().put("enabled", true).put("plan", "none")));
            case "POST /api/password":
                if (!req.optString("current").equals(users.get(email)))
                    return reply(403, error("The current password is wrong."));
                if (req.optString("next").length() < 8)
                    return reply(400, error("The new password needs 8 or more characters."));
                users.put(email, req.getString("next"));
                // Signs out the other devices.
                tokens.entrySet().removeIf(t -> t.getValue()[0].equals(email) && !t.getKey().equals(token));
                return reply(200, new JSONObject());
            case "POST /api/account/delete":
                if (!req.optString("password").equals(users.get(email)))
                    return reply(403, error("The password is wrong."));
                users.remove(email);
                tokens.values().removeIf(t -> t[0].equals(email));
                for (Session s : sessions.values()) if (s.email.equals(email)) endSession(s.id);
                return reply(200, new JSONObject());
            case "POST /api/sessions": {
                String id = req.optString("id");
                if (id.isEmpty()) return reply(400, error("No session id."));
                sessions.put(id, new Session(id, email));
                System.out.println("Session " + id + " for " + email + " (app " + req.opt("appVersion")
                        + (req.has("location") ? ", near " + req.get("location") : "") + ")");
                return reply(200, new JSONObject().put("video", new JSONObject()
                        .put("h264Kbps", 1000).put("hevcKbps", 800).put("hevc", true)));
            }
            case "POST /api/reports":
                JSONObject report = new JSONObject(req.toString()).put("email", email);
                reports.add(report);
                System.out.println("Report (" + req.optString("kind") + ", " + req.optString("appVersion")
                        + ") from " + email + ": " + req.optString("text").length() + " characters");
                return reply(200, new JSONObject());
            default:
                break;
        }
        if (method.equals("DELETE") && path.startsWith("/api/sessions/")) {
            Session s = sessions.get(path.substring("/api/sessions/".length()));
            if (s == null || !s.email.equals(email)) return reply(404, error("No such session."));
            endSession(s.id);
            return reply(200, new JSONObject());
        }
        return reply(404, error("Not found."));
    }

    /** Ends a session: the phone's socket is closed with 4001 and the viewers are let go. */
    public void endSession(String id) {
        Session s = sessions.remove(id);
        if (s == null) return;
        System.out.println("Session " + id + " ended");
        Ws phone = s.phone;
        if (phone != null) phone.close(4001);
        for (Ws v : s.viewers) v.close(1000);
    }

    private String emailFor(String token) {
        Object[] t = tokens.get(token);
        if (t == null) return null;
        if ((Long) t[1] < System.currentTimeMillis()) {
            tokens.remove(token);
            return null;
        }
        return (String) t[0];
    }

    private String newId() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static Object[] reply(int status, JSONObject body) { return new Object[] {status, body}; }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("error", message);
    }

    private static String page(String path) {
        String title = path.equals("/help") ? "Help" : path.equals("/terms") ? "Terms of service" : "Privacy policy";
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>This page is served by the WeldeTec server stand-in.</p></body></html>";
    }

    private static void json(OutputStream out, int status, JSONObject body) throws IOException {
        respond(out, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + " " + (status < 400 ? "OK" : "Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    // ---- relay ----

    private void upgrade(Socket s, InputStream in, URI uri, String key, String email) throws Exception {
        OutputStream out = s.getOutputStream();
        Map<String, String> query = new HashMap<>();
        if (uri.getQuery() != null)
            for (String p : uri.getQuery().split("&")) query.put(p.split("=", 2)[0], p.contains("=") ? p.split("=", 2)[1] : "");
        Session session = sessions.get(query.getOrDefault("session", ""));
        boolean phone = uri.getPath().equals("/phone");
        if (email == null) { json(out, 401, error("Please sign in again.")); return; }
        if (session == null || !session.email.equals(email) || !(phone || uri.getPath().equals("/viewer"))) {
            json(out, 404, error("No such session."));
            return;
        }
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        Ws ws = new Ws(s, in);
        if (phone) {
            Ws old = session.phone;
            session.phone = ws;
            if (old != null) old.close(1000);
            System.out.println("Phone connected to session " + session.id + " (app " + query.get("v") + ")");
            if (!session.viewers.isEmpty()) ws.sendText(viewers(session));
            try { phoneLoop(session, ws); } finally { if (session.phone == ws) session.phone = null; }
        } else {
            session.viewers.add(ws);
            if (session.size != null) ws.sendText(session.size);
            if (session.template != null) ws.sendText(session.template);
            tellPhone(session, viewers(session));
            try {
                for (byte[][] f; (f = ws.read()) != null; )
                    if (f[0][0] == 1) tellPhone(session, new String(f[1], StandardCharsets.UTF_8));
            } finally {
                session.viewers.remove(ws);
                tellPhone(session, viewers(session));
            }
        }
    }

    private void phoneLoop(Session session, Ws ws) throws Exception {
        for (byte[][] f; (f = ws.read()) != null; ) {
            byte[] p = f[1];
            if (f[0][0] == 1) {
                String text = new String(p, StandardCharsets.UTF_8);
                session.texts.add(text);
                String type = new JSONObject(text).optString("t");
                if (type.equals("template")) session.template = text;
                if (type.equals("size")) session.size = text;
            } else if (f[0][0] == 2 && p.length > 0) {
                if (p[0] == 0x02 && p.length >= 2) {
                    int n = p[1] & 0xff;
                    session.icons.put(new String(p, 2, n, StandardCharsets.US_ASCII), p.length - 2 - n);
                } else if (p[0] == 0x04 || p[0] == 0x05) {
                    session.videoFrames++;
                    if (p[0] == 0x04) session.keyframes++;
                    session.videoBytes += p.length - 1;
                }
            }
            for (Ws v : session.viewers) v.send(f[0][0], p);
        }
    }

    private static String viewers(Session s) {
        return "{\"t\":\"viewers\",\"n\":" + s.viewers.size() + "}";
    }

    private static void tellPhone(Session s, String text) {
        Ws phone = s.phone;
        if (phone != null) phone.sendText(text);
    }

    /** One websocket link: frames read from the peer (unmasked as needed) and written unmasked. */
    static final class Ws {
        private final Socket socket;
        private final InputStream in;

        Ws(Socket socket, InputStream in) { this.socket = socket; this.in = in; }

        /** {opcode}, payload of the next data frame; null once the link closes. */
        byte[][] read() throws IOException {
            while (true) {
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0) return null;
                long len = b1 & 0x7f;
                if (len == 126) len = (in.read() << 8) | in.read();
                else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | in.read(); }
                byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
                byte[] p = in.readNBytes((int) len);
                if (p.length < len) return null;
                if (mask != null) for (int i = 0; i < p.length; i++) p[i] ^= mask[i & 3];
                int op = b0 & 0x0f;
                if (op == 8) { close(1000); return null; }
                if (op == 9) send(10, p);
                if (op == 1 || op == 2) return new byte[][] {{(byte) op}, p};
            }
        }

        void sendText(String text) { send(1, text.getBytes(StandardCharsets.UTF_8)); }

        synchronized void send(int opcode, byte[] p) {
            try {
                ByteArrayOutputStream h = new ByteArrayOutputStream();
                h.write(0x80 | opcode);
                if (p.length < 126) h.write(p.length);
                else if (p.length < 65536) { h.write(126); h.write(p.length >> 8); h.write(p.length & 0xff); }
                else { h.write(127); for (int i = 7; i >= 0; i--) h.write((int) ((long) p.length >> (8 * i)) & 0xff); }
                h.write(p);
                OutputStream out = socket.getOutputStream();
                out.write(h.toByteArray());
                out.flush();
            } catch (IOException ignored) {
                // The link is gone; its reader ends it.
            }
        }

        void close(int code) {
            send(8, new byte[] {(byte) (code >> 8), (byte) code});
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') line.write(c);
        return line.toString(StandardCharsets.US_ASCII);
    }
}
