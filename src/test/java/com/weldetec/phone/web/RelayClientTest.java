/*
 * Checks RelayClient, the phone's WebSocket client, against the real server and against a socket
 * peer scripted byte by byte. Handler callbacks arrive on the client's own thread and are queued,
 * so next reads them in order with a timeout. The first test covers refused connections, text,
 * icon and video frames reaching the server, the byte count including frame headers, and the
 * server ending the session. The second covers fragmented text, answering a ping, reconnecting
 * after an ordinary close, and stopping for good on close code 4001.
 */
package com.weldetec.phone.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldetec.server.Server;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelayClientTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final RelayClient.Handler handler = new RelayClient.Handler() {
        @Override public void onText(String text) { events.add("text " + text); }
        @Override public void onSessionEnded(int code) { events.add("ended " + code); }
        @Override public void onConnected() { events.add("connected"); }
    };

    private String next() throws InterruptedException {
        // A timeout gives "nothing", so a missing event fails as a readable mismatch instead of a
        // null.
        String e = events.poll(10, TimeUnit.SECONDS);
        return e == null ? "nothing" : e;
    }

    private static void waitFor(BooleanSupplier c) throws InterruptedException {
        // Polls up to 200 times 50 ms, about 10 s, then asserts the condition.
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(c.getAsBoolean());
    }

    @Test
    public void framesBothWaysAndTheSessionEnds() throws Exception {
        Server server = new Server(0, "I", Path.of("none"));
        String base = "http://127.0.0.1:" + server.port();
        // Registering with the invite code returns the token used for every later call.
        String token = post(base + "/api/register", "{\"email\":\"r@x.com\",\"password\":\"p\",\"invite\":\"I\"}", null)
                .getString("token");
        post(base + "/api/sessions", "{\"id\":\"s1\"}", token);
        String ws = "ws://127.0.0.1:" + server.port() + "/phone?session=";

        // A wrong token ends with 401, an unknown session with 404, neither reaching "connected".
        RelayClient stranger = new RelayClient(ws + "s1&v=1", "bad", handler);
        stranger.start();
        assertEquals("ended 401", next());
        RelayClient lost = new RelayClient(ws + "nope&v=1", token, handler);
        lost.start();
        assertEquals("ended 404", next());

        RelayClient relay = new RelayClient(ws + "s1&v=1", token, handler);
        relay.start();
        assertEquals("connected", next());
        // 70,023 characters, past 64 KiB, so this frame needs the 8-byte extended length.
        String big = "{\"t\":\"template\",\"x\":\"" + "a".repeat(70_000) + "\"}";
        relay.sendText("{\"t\":\"size\",\"w\":1,\"h\":2}");
        relay.sendText(big);
        relay.sendIcon("a/b", new byte[10]);
        // A 256-byte name exceeds the 255-byte limit and is dropped without sending.
        relay.sendIcon("x".repeat(256), new byte[1]);
        relay.sendVideo(new byte[300], true);
        Server.Session s = server.sessions.get("s1");
        waitFor(() -> s.keyframes == 1);
        assertEquals(List.of("{\"t\":\"size\",\"w\":1,\"h\":2}", big), s.texts);
        assertEquals(10, (int) s.icons.get("a/b"));
        assertEquals("names over 255 bytes are not sent", 1, s.icons.size());
        assertEquals(300, s.videoBytes);
        // Header and mask counted too: 2+4 for small payloads, 4+4 from 126 bytes, 10+4 past 64 KiB.
        long payload = 24 + big.length() + 15 + 301;
        waitFor(() -> relay.bytesSent() == payload + 6 + 14 + 6 + 8);

        // A null body sends DELETE, which ends the session and closes the phone's socket with
        // 4001.
        post(base + "/api/sessions/s1", null, token);
        assertEquals("ended 4001", next());
        server.close();
    }

    @Test
    public void pingFragmentsAndOtherClosesReconnect() throws Exception {
        List<byte[]> fromPhone = new CopyOnWriteArrayList<>();
        ServerSocket peer = new ServerSocket(0);
        // The peer serves two connections in turn: first data and close 1000, then close 4001.
        Thread t = new Thread(() -> {
            try {
                for (int round = 0; round < 2; round++) {
                    try (Socket s = peer.accept()) {
                        InputStream in = s.getInputStream();
                        // Skips the client's request headers up to the blank line; the reply is a
                        // bare 101 with no further headers.
                        while (!readLine(in).isEmpty()) { }
                        OutputStream out = s.getOutputStream();
                        out.write("HTTP/1.1 101 Switching Protocols\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        if (round == 0) {
                            // "abc" in a non-final text frame plus "de" in a final continuation
                            // must arrive as one message, "abcde".
                            out.write(new byte[] {0x01, 3, 'a', 'b', 'c'});            // text, not final
                            out.write(new byte[] {(byte) 0x80, 2, 'd', 'e'});          // continuation, final
                            out.write(new byte[] {(byte) 0x89, 2, 'h', 'i'});          // ping
                            out.flush();
                            // The phone's pong is read before the close is sent, so it is always
                            // captured.
                            fromPhone.add(readFrame(in));
                            // Close code 1000 is not a session end, so the client reconnects and
                            // reports "connected" a second time.
                            out.write(new byte[] {(byte) 0x88, 2, 0x03, (byte) 0xe8}); // close 1000
                        } else {
                            // 0x0fa1 is 4001, which the client reports as the session ending and
                            // does not reconnect after.
                            out.write(new byte[] {(byte) 0x88, 2, 0x0f, (byte) 0xa1}); // close 4001
                        }
                        out.flush();
                        // Waits for the client to send or hang up before the socket is closed.
                        s.getInputStream().read();
                    }
                }
            } catch (Exception ignored) {
                // The test ends.
            }
        });
        t.start();
        RelayClient relay = new RelayClient("ws://127.0.0.1:" + peer.getLocalPort() + "/phone", "t", handler);
        relay.start();
        assertEquals("connected", next());
        assertEquals("text abcde", next());
        assertEquals("connected", next());
        assertEquals("ended 4001", next());
        byte[] pong = fromPhone.get(0);
        // 0x8a is a final pong, and its payload must echo the ping's "hi".
        assertEquals(0x8a, pong[0] & 0xff);
        assertEquals("hi", new String(pong, 1, pong.length - 1, StandardCharsets.US_ASCII));
        peer.close();
    }

    /** {first header byte, unmasked payload...} of one masked client frame. */
    private static byte[] readFrame(InputStream in) throws Exception {
        // Handles only payloads under 126 bytes: the masking bit is dropped and the 7-bit length
        // used as is.
        int b0 = in.read(), len = in.read() & 0x7f;
        byte[] mask = in.readNBytes(4), p = in.readNBytes(len);
        byte[] out = new byte[len + 1];
        out[0] = (byte) b0;
        // Each payload byte is XORed with mask byte i mod 4.
        for (int i = 0; i < len; i++) out[i + 1] = (byte) (p[i] ^ mask[i & 3]);
        return out;
    }

    private static String readLine(InputStream in) throws Exception {
        StringBuilder b = new StringBuilder();
        // Stops at LF or end of stream and drops every CR, so an empty result marks the blank line
        // ending the headers.
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') b.append((char) c);
        return b.toString();
    }

    private static JSONObject post(String url, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(body == null ? "DELETE" : "POST");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Every reply, including a DELETE's, is parsed as a JSON object.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
