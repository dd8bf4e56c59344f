/*
 * Keeps one WebSocket link to the relay alive and carries frames both ways over it. start runs
 * connectLoop on its own thread, which opens and upgrades a socket, starts a writer thread, then
 * reads frames until the link fails, waiting between attempts with a backoff that starts at 1 s
 * and is capped at 10 s. Outgoing frames go into a queue guarded by the client's monitor;
 * sendText, sendIcon, sendVideo and ping replies add to it, and writeLoop drains it, masking each
 * payload. A 4001 close frame, or a 401 or 404 reply to the upgrade, ends the session for good,
 * and any other failure leads to a reconnect.
 */
package com.weldetec.phone.web;

import android.util.Base64;

import com.weldetec.phone.AppState;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Outbound WebSocket client to the relay. Text frames come in and go to the handler; text, icon
 * and video frames go out. Plain java.net sockets only, with the framing done by hand.
 */
public final class RelayClient {
  /**
   * readLoop turns a close frame with this code into SessionEnded, which stops connectLoop without
   * a retry.
   */
  private static final int CLOSE_SESSION_ENDED = 4001;
  private static final byte ICON = 0x02;        // leading kind byte of a binary icon payload
  private static final byte VIDEO_KEY = 0x04;   // re-decode point on the viewer
  private static final byte VIDEO_DELTA = 0x05;
  /**
   * Only sendVideo checks this, so text, icon and pong frames can still grow the queue past it.
   */
  private static final int VIDEO_QUEUE_CAP = 150;

  private final URI uri;
  private final String authToken;
  private final Handler handler;
  private final SecureRandom random = new SecureRandom();

  private volatile boolean running;
  /**
   * Set once TCP and TLS setup succeed, so closeSocket from stop or the writer can break a blocked
   * read.
   */
  private volatile Socket socket;
  private volatile long bytesSent;

  // Writer state: every outgoing frame is an {opcode, payload} pair in this queue. All queue
  // access is guarded by the client's own monitor (synchronized/wait/notifyAll on `this`), and
  // one writer thread drains it. Text and icon frames are queued whenever a link is up and
  // dropped otherwise. Video is dropped when the queue is full; since a drop breaks the H.264
  // chain, video then resumes only from the next keyframe.
  private final ArrayDeque<byte[][]> queue = new ArrayDeque<>();
  private boolean connected;                       // a relay link is up and the writer accepts frames
  private boolean skipUntilKey;                    // set after a drop, cleared on the next keyframe
  /**
   * Only when this is set does sendVideo hold back delta frames after a drop.
   */
  private volatile Runnable onVideoDropped;

  /** Called on the relay's connect thread. */
  public interface Handler {
    /** A decoded text frame from the server. */
    void onText(String text);

    /** The relay reported an end condition; the client stops and does not reconnect. */
    void onSessionEnded(int code);

    /** A relay link just came up. */
    void onConnected();
  }

  public RelayClient(String wsUrl, String authToken, Handler handler) {
    this.uri = URI.create(wsUrl);
    this.authToken = authToken;
    this.handler = handler;
  }

  public void start() {
    running = true;
    // connectLoop keeps running until running turns false or the relay ends the session.
    new Thread(this::connectLoop, "relay").start();
  }

  /** Idempotent. The socket is closed on a throwaway thread so the caller returns immediately. */
  public void stop() {
    // Cleared first so connectLoop returns after the closed socket fails its read, instead of
    // sleeping and retrying.
    running = false;
    new Thread(this::closeSocket, "relay-close").start();
    synchronized (this) { notifyAll(); }
  }

  public void sendText(String text) {
    if (text == null) return;
    // Opcode 1 marks a text frame; the first array of the pair holds only the opcode.
    enqueue(new byte[][] {{0x0001}, text.getBytes(StandardCharsets.UTF_8)});
  }

  /** Publish or clear (null png) the icon for `location`. Names longer than 255 bytes are ignored. */
  public void sendIcon(String location, byte[] png) {
    byte[] name = location.getBytes(StandardCharsets.US_ASCII);
    if (name.length > 255) return; // the name length must fit in one byte
    // Example: location "a/b" with a 10-byte PNG gives 15 bytes: 0x02, 3, the three name bytes,
    // then the PNG. With a null PNG the frame ends after the name.
    byte[] frame = new byte[2 + name.length + (png != null ? png.length : 0)];
    frame[0] = ICON;
    frame[1] = (byte) name.length;
    System.arraycopy(name, 0, frame, 2, name.length);
    if (png != null) System.arraycopy(png, 0, frame, 2 + name.length, png.length);
    enqueue(new byte[][] {{0x0002}, frame});
  }

  /** One H.264 access unit for the viewer. Frames offered while not connected are dropped. When
   *  the queue is full, queued video is evicted and, if a drop callback is set, further delta
   *  frames are skipped until the next keyframe. */
  public synchronized void sendVideo(byte[] data, boolean keyframe) {
    // Checked under the monitor, so frames offered between links are discarded rather than held
    // for the next one.
    if (!connected || data == null) return;
    // A full queue means the writer is not keeping up: evict queued video.
    boolean dropped = false;
    if (queue.size() >= VIDEO_QUEUE_CAP) {
      // Only binary frames whose kind byte is 4 or 5 are removed. Icons start with 0x02 and text
      // and pongs use other opcodes, so they survive. All queued video goes, not just enough to
      // make room.
      queue.removeIf(f -> f[0][0] == 0x0002 && f[1].length > 0
          && (f[1][0] == VIDEO_KEY || f[1][0] == VIDEO_DELTA));
      dropped = true;
    }
    Runnable watch = onVideoDropped;
    if (watch != null) {
      if (dropped) watch.run();          // once per drop event, not per frame
      // Example: with a callback set, a full queue on a delta runs the callback, sets skipUntilKey
      // and returns. Later deltas return early, and the next keyframe clears the flag and is
      // queued.
      if (keyframe) { skipUntilKey = false; } // a keyframe re-syncs the viewer
      else if (dropped || skipUntilKey) { skipUntilKey = true; notifyAll(); return; }
    }
    byte[] frame = new byte[1 + data.length];
    frame[0] = keyframe ? VIDEO_KEY : VIDEO_DELTA;
    System.arraycopy(data, 0, frame, 1, data.length);
    queue.add(new byte[][] {{0x0002}, frame});
    notifyAll();
  }

  /** Total bytes written to the relay since start. */
  public long bytesSent() { return bytesSent; }

  /** Runs on the thread offering the video frame. Keep it cheap. */
  public void onVideoDropped(Runnable onDrop) { this.onVideoDropped = onDrop; }

  /** Frames are silently dropped while not connected. */
  private synchronized void enqueue(byte[][] frame) {
    if (!connected) return;
    queue.add(frame);
    notifyAll();
  }

  private void connectLoop() {
    // Waits run 1, 2, 4, 8, 10, 10 s across failures and drop back to 1 s once open succeeds.
    long delay = 1_000;
    while (running) {
      try {
        Socket s = open();
        delay = 1_000;
        synchronized (this) {
          // Cleared before connected turns true, so frames offered once the link is up are never
          // thrown away here.
          queue.clear();        // stale frames from the last connection are noise now
          connected = true;
        }
        AppState.log("Relay: connected to " + uri);
        // Each link gets its own writer bound to s; it returns once connected goes false.
        new Thread(() -> writeLoop(s), "relay-writer").start();
        handler.onConnected();
        readLoop(s);            // blocks until the link dies
      } catch (SessionEnded end) {
        running = false;
        AppState.log("Relay: session ended (" + end.code + ")");
        handler.onSessionEnded(end.code);
        return;
      } catch (Exception e) {
        // Failures caused by stop closing the socket are not logged.
        if (running) AppState.log("Relay: " + e.getMessage());
      } finally {
        // Wakes this link's writer so it sees connected false and exits, then closes the socket
        // under it.
        synchronized (this) { connected = false; notifyAll(); }
        closeSocket();
      }
      if (!running) return;
      // An interrupt during the wait ends the loop for good.
      try { Thread.sleep(delay); } catch (InterruptedException e) { return; }
      delay = Math.min(delay * 2, 10_000);
    }
  }

  private Socket open() throws IOException {
    boolean tls = "wss".equals(uri.getScheme());
    int port = uri.getPort() > 0 ? uri.getPort() : (tls ? 443 : 80);
    String path = (uri.getRawPath() == null || uri.getRawPath().isEmpty()) ? "/" : uri.getRawPath();
    if (uri.getRawQuery() != null) path = path + "?" + uri.getRawQuery();

    Socket s = new Socket();
    s.connect(new InetSocketAddress(uri.getHost(), port), 8000);
    s.setTcpNoDelay(true);
    s.setSoTimeout(30_000); // no traffic for 30 s is treated as a dead link
    if (tls) {
      SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
          .createSocket(s, uri.getHost(), port, true);
      ssl.startHandshake();
      // startHandshake does not compare the certificate with the host name, so the platform's
      // default verifier does that here.
      if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(uri.getHost(), ssl.getSession())) {
        try { ssl.close(); } catch (IOException ignored) {}
        throw new SSLPeerUnverifiedException("certificate does not match host " + uri.getHost());
      }
      s = ssl;
    }
    socket = s;

    byte[] nonce = new byte[16];
    random.nextBytes(nonce);
    String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
    String request =
        "GET " + path + " HTTP/1.1\r\n"
            + "Host: " + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "") + "\r\n"
            + "Upgrade: websocket\r\nConnection: Upgrade\r\n"
            + "Sec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: 13\r\n"
            + "Authorization: Bearer " + authToken + "\r\n\r\n";
    OutputStream out = s.getOutputStream();
    out.write(request.getBytes(StandardCharsets.US_ASCII));
    out.flush();

    // The server may answer with a plain HTTP status instead of an upgrade. A 401 or 404 is
    // surfaced as a session end, so the client stops instead of retrying.
    BufferedInputStream in = new BufferedInputStream(s.getInputStream());
    String status = readLine(in);
    if (status == null) throw new IOException("server closed the connection");
    // A plain substring test on the status line; anything other than 101 after this fails as an
    // IOException and is retried.
    if (status.contains(" 401") || status.contains(" 404")) {
      throw new SessionEnded(status.contains(" 401") ? 401 : 404);
    }
    if (!status.contains(" 101")) throw new IOException("server refused: " + status);
    String header;
    while ((header = readLine(in)) != null && !header.isEmpty()) {
      // skip the remaining response headers; they are not checked
    }
    // The buffered stream may already hold the first frame bytes, so readLoop must keep reading
    // from it, not from the raw socket stream.
    reader = in;
    return s;
  }

  private InputStream reader;

  private void readLoop(Socket s) throws IOException {
    InputStream in = reader;
    ByteArrayOutputStream message = new ByteArrayOutputStream();
    while (running) {
      int b0 = in.read();
      int b1 = in.read();
      if (b0 < 0 || b1 < 0) throw new IOException("relay closed the connection");
      int opcode = b0 & 0x0f;
      // Lengths 126 and 127 mean a 16-bit or 64-bit big-endian length follows; example: 0x7E,
      // 0x01, 0x00 gives 256.
      long len = b1 & 0x7f;
      if (len == 126) {
        len = (read(in) << 8) | read(in);
      } else if (len == 127) {
        len = 0;
        for (int i = 0; i < 8; i++) len = (len << 8) | read(in);
      }
      // Checked before allocating, so an advertised length above 1 MiB never allocates a buffer.
      if (len > 1 << 20) throw new IOException("relay message too large");
      byte[] payload = new byte[(int) len];
      // read may return fewer bytes than asked, so it loops until the payload is full.
      for (int off = 0; off < payload.length; ) {
        int r = in.read(payload, off, payload.length - off);
        if (r < 0) throw new IOException("eof");
        off += r;
      }
      // Server frames are unmasked (RFC 6455): the masking requirement is client-to-server only.

      if (opcode == 0x8) {
        // The code is the first two payload bytes, big-endian; a shorter payload counts as 0.
        int code = payload.length >= 2 ? ((payload[0] & 0xff) << 8) | (payload[1] & 0xff) : 0;
        if (code == CLOSE_SESSION_ENDED) throw new SessionEnded(code);
        throw new IOException("server closed the connection (" + code + ")");
      }
      if (opcode == 0x9) {
        // Answer a ping with a pong carrying the same payload.
        enqueue(new byte[][] {{0x000A}, payload});
        continue;
      }
      // Binary and other control frames are skipped; continuation frames add to the current
      // message.
      if (opcode != 0x1 && opcode != 0x0) continue;
      message.write(payload, 0, payload.length);
      if ((b0 & 0x80) != 0) { // FIN: message complete
        String text = new String(message.toByteArray(), StandardCharsets.UTF_8);
        message.reset();
        // Runs on the connect thread, so a slow handler delays reading and can hit the 30 s read
        // timeout.
        handler.onText(text);
      }
    }
  }

  // writeLoop owns the socket's output stream — sending close frames from stop() would race it,
  // so teardown just closes the socket and lets the IOExceptions unwind both threads.

  private void writeLoop(Socket s) {
    try {
      OutputStream out = s.getOutputStream();
      while (true) {
        byte[][] frame;
        synchronized (this) {
          while (connected && queue.isEmpty()) wait();
          if (!connected) return;
          frame = queue.poll();
        }
        // Written outside the lock so producers never block on socket I/O.
        writeFrame(out, frame[0][0], frame[1]);
      }
    } catch (Exception e) {
      // Also reached on InterruptedException from wait.
      closeSocket(); // unblocks the reader so connectLoop reconnects
    }
  }

  /** Client frames must be masked (RFC 6455), so the payload is copied into a masked buffer. */
  private void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
    int len = payload.length;
    // Header and mask key are assembled into one buffer so they go out in a single write.
    var h = new ByteArrayOutputStream(14);
    h.write(0x80 | opcode);
    // Example: a 300-byte payload gets 0x81 or 0x82, 0xFE, 0x01, 0x2C, then the mask; 0x80 in the
    // second byte is the mask bit.
    if (len < 126) {
      h.write(0x80 | len);
    } else if (len < 65536) {
      h.write(0x80 | 126);
      h.write(len >> 8);
      h.write(len & 0xff);
    } else {
      h.write(0x80 | 127);
      for (int i = 7; i >= 0; i--) h.write((int) (((long) len >> (8 * i)) & 0xff));
    }
    byte[] mask = new byte[4];
    random.nextBytes(mask);
    h.write(mask, 0, 4);
    byte[] masked = new byte[len];
    // i & 3 cycles through the four mask bytes.
    for (int i = 0; i < len; i++) masked[i] = (byte) (payload[i] ^ mask[i & 3]);
    out.write(h.toByteArray());
    out.write(masked);
    out.flush();
    // Counts header and payload; the 300-byte example adds 308.
    bytesSent += h.size() + len; // only the writer thread mutates this
  }

  private void closeSocket() {
    Socket s = socket;
    if (s != null) {
      try { s.close(); } catch (IOException ignored) {}
    }
  }

  private static int read(InputStream in) throws IOException {
    int b = in.read();
    if (b < 0) throw new IOException("eof");
    return b;
  }

  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int ch;
    // Reads up to LF and drops CR; a line over 8192 bytes aborts the handshake.
    while ((ch = in.read()) >= 0 && ch != '\n') {
      if (ch != '\r') line.write(ch);
      if (line.size() > 8192) throw new IOException("header too long");
    }
    // null only when EOF comes before any byte; a partial line at EOF is still returned.
    if (ch < 0 && line.size() == 0) return null;
    return new String(line.toByteArray(), StandardCharsets.US_ASCII);
  }

  /** The relay ended the session; reconnecting will not be attempted. */
  private static final class SessionEnded extends IOException {
    /**
     * 4001 from a close frame, or 401 or 404 from the upgrade reply.
     */
    final int code;
    SessionEnded(int code) {
      super("session ended");
      this.code = code;
    }
  }
}
