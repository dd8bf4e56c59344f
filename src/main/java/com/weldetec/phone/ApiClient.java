/*
 * Wraps every server request in one blocking helper, call, which opens an HttpURLConnection to
 * AppState's server URL, sends an optional JSON body, and either returns the parsed reply or
 * throws ApiException with the HTTP status. Each public method picks a method, path and body, then
 * updates AppState with the result: login stores the token and email, startSession stores the
 * session id and video settings, and the sign-out and delete calls clear the login. Authenticated
 * calls read the token from AppState, and a 401 on any of them clears that login as a side effect.
 */
package com.weldetec.phone;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

/** Minimal blocking JSON client for the WeldeTec server. Calls block, so run them
 *  off the main thread. A 401 on an authenticated call clears the stored login. */
public final class ApiClient {

    /**
     * Thrown for any HTTP status of 400 or more. status keeps the code so callers can branch on
     * it; App, for example, keeps a crash file on 401 and 5xx. The message is the server's error
     * text or a fallback from friendlyError.
     */
    public static final class ApiException extends Exception {
        public final int status;
        ApiException(int status, String message) { super(message); this.status = status; }
    }

    private final Context context;

    /**
     * Holds the application context rather than the one passed in, so a client kept past a screen
     * does not pin that Activity.
     */
    public ApiClient(Context context) { this.context = context.getApplicationContext(); }

    /** Logs in (or registers with the invite when register is true). Persists the
     *  login; returns the signed-in account's email. */
    public String login(String email, String password, boolean register,
                        String invite) throws Exception {
        JSONObject body = new JSONObject().put("email", email).put("password", password);
        // invite is sent only when registering; on login it is left out of the body even if it is
        // non-null.
        if (register) body.put("invite", invite);
        JSONObject resp = call("POST", register ? "/api/register" : "/api/login",
                body, false);
        // The reply must carry user.email and token; getJSONObject and getString throw if either
        // is absent, and then nothing is persisted.
        String accountEmail = resp.getJSONObject("user").getString("email");
        AppState.setLogin(context, resp.getString("token"), accountEmail);
        return accountEmail;
    }

    /** Logout + local clear happen even if the request fails (offline). */
    public void logout() {
        // Any failure is swallowed so the local clear below always runs. That includes a 401,
        // which has already cleared the login inside call.
        try { call("POST", "/api/logout", new JSONObject(), true); } catch (Exception ignored) {}
        AppState.clearLogin(context);
    }

    /** Registers this device's cast session under a fresh random id and saves the
     *  returned video-settings object. Throws ApiException(401) if the login is dead. */
    public void startSession() throws Exception {
        // The 16 random bytes become a 32-character lowercase hex id: %02x turns a byte of 0x0a
        // into "0a", so each byte adds exactly two characters.
        byte[] rand = new byte[16];
        new SecureRandom().nextBytes(rand);
        StringBuilder hex = new StringBuilder();
        for (byte b : rand) hex.append(String.format("%02x", b));
        JSONObject body = new JSONObject()
                .put("id", hex.toString())
                .put("appVersion", AppState.versionCode(context));
        // recentLocation returns null when no fix under ten minutes old is known, and the field is
        // then omitted rather than sent as null.
        double[] loc = AppState.recentLocation(context);
        if (loc != null)
            body.put("location", new JSONObject().put("lat", loc[0]).put("lng", loc[1]));
        JSONObject resp = call("POST", "/api/sessions", body, true);
        // The id is saved only after the server accepted it; if call throws, the previously stored
        // session id is left as it was.
        AppState.setSession(context, hex.toString());
        // A missing or non-object video field stores null, replacing any earlier settings.
        JSONObject video = resp.optJSONObject("video");
        AppState.setVideoSettings(context, video != null ? video.toString() : null);
    }

    /** Changes the password. */
    public void changePassword(String current, String next) throws Exception {
        call("POST", "/api/password", new JSONObject()
                .put("current", current).put("next", next), true);
    }

    /** Signs out on every device and clears the local login. */
    public void logoutEverywhere() throws Exception {
        // The local clear runs only after the server confirms. A thrown error skips it, leaving
        // this device signed in unless the error was a 401.
        call("POST", "/api/logout-all", new JSONObject(), true);
        AppState.clearLogin(context);
    }

    /** Permanently deletes the account; clears the local login on success. */
    public void deleteAccount(String password) throws Exception {
        call("POST", "/api/account/delete",
                new JSONObject().put("password", password), true);
        AppState.clearLogin(context);
    }

    /** Sends a report/feedback/crash to the server. Best-effort callers may ignore
     *  failures; the pending-crash flow treats a throw as "retry next launch". */
    public void report(String kind, String text) throws Exception {
        // Sends versionName, the human version string, where startSession sends the numeric
        // versionCode.
        call("POST", "/api/reports", new JSONObject()
                .put("kind", kind)
                .put("appVersion", AppState.versionName(context))
                .put("text", text), true);
    }

    /** The signed-in account. Throws ApiException(401) if the login is dead. */
    public JSONObject me() throws Exception {
        return call("GET", "/api/me", null, true);
    }

    /** The latest published phone-app release, or null if none is published yet.
     *  Throws on network/server failure (callers decide how to treat that). */
    public JSONObject latestApp() throws Exception {
        // Unauthenticated, so a dead login does not block the check. optJSONObject yields null
        // when app is missing or is not an object.
        return call("GET", "/api/app", null, false).optJSONObject("app");
    }

    /** Ends a cast session. Best-effort: failures are ignored. */
    public void endSession(String id) {
        try { call("DELETE", "/api/sessions/" + id, null, true); } catch (Exception ignored) {}
    }

    /**
     * Returns the parsed body for statuses below 400, and an empty JSONObject when that body is
     * empty or not JSON; otherwise it throws ApiException.
     */
    private JSONObject call(String method, String path, JSONObject body,
                            boolean auth) throws Exception {
        URL url = new URL(AppState.serverUrl(context) + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        // Connecting gives up after 8 s and each read after 15 s; the resulting IOException leaves
        // call unwrapped, not as ApiException.
        c.setConnectTimeout(8000);
        c.setReadTimeout(15000);
        c.setRequestProperty("Accept", "application/json");
        // The token is attached only when auth is true, so login, register and latestApp never
        // send it. With auth true but no stored token, the request goes out without an
        // Authorization header.
        String token = AppState.authToken(context);
        if (auth && token != null)
            c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // The body must be written before getResponseCode, because once the response is
            // requested the output stream can no longer be opened.
            try (OutputStream os = c.getOutputStream()) { os.write(data); }
        }
        int status = c.getResponseCode();
        // getInputStream throws on error statuses, so error bodies come from getErrorStream
        // instead. That stream may be null, and read turns null into an empty string.
        String text = read(status < 400 ? c.getInputStream() : c.getErrorStream());
        c.disconnect();
        // 401s for authenticated calls mean the session is gone: bounce to login.
        if (status == 401 && auth) AppState.clearLogin(context);
        // A body that is not JSON, such as a gateway HTML page, leaves json empty, so the error
        // message falls back to the status text.
        JSONObject json = new JSONObject();
        if (!text.isEmpty()) {
            try { json = new JSONObject(text); } catch (Exception ignored) {}
        }
        if (status >= 400)
            throw new ApiException(status, friendlyError(status, json.optString("error", null)));
        return json;
    }

    /** Turns gateway/server failures into clear, actionable messages instead of
     *  surfacing raw HTTP status codes to the user. */
    private static String friendlyError(int status, String error) {
        // A non-empty server error string always wins. A 429 carrying {"error":"Bad code"} reports
        // Bad code, while a 429 with no body gets the wait-a-minute text.
        if (error != null && !error.isEmpty()) return error;
        switch (status) {
            case 429: return "Too many attempts. Please wait a minute and try again.";
            case 500: return "The server ran into a problem (500). Please try again.";
            case 502:
            case 503:
            case 504:
                return "The server is temporarily unavailable (" + status
                        + "). Please try again in a moment.";
            default: return "Unexpected server response (" + status + "). Please try again.";
        }
    }

    /**
     * Drains the stream in 4 KB chunks and decodes it as UTF-8; the stream is closed even if
     * reading fails.
     */
    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        try (in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
