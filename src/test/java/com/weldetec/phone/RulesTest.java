/*
 * Checks the app's error rules apart from the stream: how ApiClient turns HTTP replies into an
 * ApiException with a status and a message, which exception types MainActivity turns into which
 * user text, and how SecureStore encrypts the stored login. replying starts a local HTTP server
 * that gives one fixed status and body and points the app's server URL at it. failure runs one
 * call and returns its ApiException as "status message", so each case compares a single string.
 */
package com.weldetec.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.weldetec.host.DeviceKeyStore;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** One fixed reply to every request, as a gateway or a broken server gives it. */
    private HttpServer replying(int status, String body) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body at all; a length of 0 would mean a chunked body here.
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            if (b.length > 0) ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        // Each new server replaces the stored URL, so later calls reach only the latest one.
        AppState.setServerUrl(app, "http://127.0.0.1:" + http.getAddress().getPort());
        return http;
    }

    private static String failure(ThrowingCall call) {
        try {
            call.run();
        } catch (ApiClient.ApiException e) {
            // For example a 429 with body {"error":"Bad code"} gives "429 Bad code".
            return e.status + " " + e.getMessage();
        } catch (Exception e) {
            // Any other exception fails the test outright instead of passing for an API refusal.
            throw new AssertionError(e);
        }
        // Reached only when the call returned normally; the return after fail satisfies the
        // compiler.
        fail("no error");
        return null;
    }

    private interface ThrowingCall {
        void run() throws Exception;
    }

    @Test
    public void apiClientErrorRepliesAnd401() throws Exception {
        DeviceKeyStore.install();
        ApiClient api = new ApiClient(app);
        HttpServer http = replying(429, "{\"error\":\"Bad code\"}");
        // A JSON error field is shown to the user as it is.
        assertEquals("429 Bad code", failure(() -> api.me()));
        http.stop(0);
        // Bodies that are not JSON, or empty, fall back to a fixed text chosen by status: 502, 500
        // and any other code such as 418 each get their own message.
        http = replying(502, "<html>Bad gateway</html>");
        assertEquals("502 The server is temporarily unavailable (502). Please try again in a moment.",
                failure(() -> api.latestApp()));
        http.stop(0);
        http = replying(500, "");
        assertEquals("500 The server ran into a problem (500). Please try again.", failure(() -> api.me()));
        http.stop(0);
        http = replying(418, "");
        assertEquals("418 Unexpected server response (418). Please try again.", failure(() -> api.me()));
        http.stop(0);

        http = replying(401, "{\"error\":\"Wrong email or password.\"}");
        // A token is stored first, so the next two checks can tell a kept login from a cleared
        // one.
        AppState.setLogin(app, "old-token", "a@example.com");
        assertEquals("401 Wrong email or password.", failure(() -> api.login("a@example.com", "x", false, null)));
        assertEquals("a login refusal keeps the stored login", "old-token", AppState.authToken(app));
        // Only the status is compared here; the test checks the side effect on the stored login,
        // not the text.
        assertEquals(401, Integer.parseInt(failure(() -> api.me()).substring(0, 3)));
        assertNull("a 401 on a signed-in call clears it", AppState.authToken(app));
        http.stop(0);
    }

    @Test
    public void messagesForEachKindOfFailure() {
        String[] shown = {
            "The server didn't respond in time. Check your connection and try again.",
            "Can't reach the server. Check your internet connection.",
            "Secure connection to the server failed. Please try again.",
            "Network problem reaching the server. Please try again.",
            "Something went wrong (IllegalStateException).",
        };
        // Each error lines up with the text at the same index; the last, which is not a network
        // error, shows its class's simple name.
        Exception[] errors = {new SocketTimeoutException(), new UnknownHostException(), new SSLException("x"),
                new IOException(), new IllegalStateException()};
        for (int i = 0; i < errors.length; i++) {
            // message is reached by reflection, by name and parameter type.
            assertEquals(shown[i], ReflectionHelpers.callStaticMethod(MainActivity.class, "message",
                    ClassParameter.from(Exception.class, errors[i])));
        }
    }

    @Test
    public void secureStoreRoundTripAndUnreadableTokenDropped() throws Exception {
        DeviceKeyStore.install();
        String blob = SecureStore.encrypt("token-1");
        assertNotEquals("token-1", blob);
        assertEquals("token-1", SecureStore.decrypt(blob));
        // The two encryptions of the same text must differ.
        assertNotEquals("a fresh IV every time", blob, SecureStore.encrypt("token-1"));

        AppState.clearLogin(app);
        byte[] bad = android.util.Base64.decode(blob, android.util.Base64.NO_WRAP);
        // Flipping the low bit of the last byte leaves valid Base64 that no longer decrypts.
        bad[bad.length - 1] ^= 1;
        // The broken blob is written straight into the "weldetec" preferences under
        // "authTokenEnc", bypassing AppState.
        app.getSharedPreferences("weldetec", 0).edit()
                .putString("authTokenEnc", android.util.Base64.encodeToString(bad, android.util.Base64.NO_WRAP)).commit();
        // Reading an undecryptable token gives null, and the entry itself is removed, not left to
        // fail again.
        assertNull(AppState.authToken(app));
        assertNull(app.getSharedPreferences("weldetec", 0).getString("authTokenEnc", null));
    }
}
