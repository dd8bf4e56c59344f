/*
 * Keeps persisted state in one private SharedPreferences file named weldetec, behind static
 * getters and setters, plus an in-memory copy of the login token, which is stored encrypted
 * through SecureStore. It also runs the diagnostics log. Each log call goes to logcat, to a
 * 200-entry memory buffer read by logText, to registered listeners, and, once init has found a
 * directory, to a rotating file written on one background thread. saveCrash writes crash.txt for
 * App to send later, and recentLocation and the version helpers feed request bodies built by
 * ApiClient.
 */
package com.weldetec.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** SharedPreferences-backed settings/login state plus a tiny in-memory log buffer
 *  surfaced by the diagnostics panel. */
public final class AppState {

    private static final String DEFAULT_SERVER = "https://app-server.example";
    private static final String TAG = "WeldeTec";
    /**
     * Oldest entries sit at the front and log trims the list to the last 200. The same monitor
     * also guards LISTENERS.
     */
    private static final List<String> LOG = new ArrayList<>();
    private static final List<Runnable> LISTENERS = new ArrayList<>();

    /** True once this process has itself authenticated (login or register).
     *  Process-lived; reset on sign-out. */
    private static volatile boolean unlocked;
    public static boolean isUnlocked() { return unlocked; }
    public static void setUnlocked(boolean v) { unlocked = v; }

    private AppState() {}

    /** The persisted log file, rotated to a single backup past LOG_FILE_MAX. */
    private static volatile File logFile;
    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes. The size is checked before each append, so the file can
     * pass this by one line before it rotates.
     */
    private static final long LOG_FILE_MAX = 2L * 1024 * 1024;

    /** Single background writer so log() never blocks the UI thread. */
    private static final java.util.concurrent.ExecutorService LOG_WRITER =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("weldetec", Context.MODE_PRIVATE);
    }

    /** The stored "server" setting, else the production WeldeTec backend. */
    public static String serverUrl(Context c) { return prefs(c).getString("server", DEFAULT_SERVER); }

    public static void setServerUrl(Context c, String url) {
        // Trailing slashes are stripped so paths such as /api/me join cleanly: a value ending in
        // "//" loses both slashes, and a blank input stores the default.
        String trimmed = url.trim();
        while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        prefs(c).edit().putString("server", trimmed.isEmpty() ? DEFAULT_SERVER : trimmed).apply();
    }

    // The login token is a security credential, so at rest it is AES-GCM-encrypted
    // with a key held in the Android Keystore (see SecureStore). The in-memory copy
    // is used while the process lives.
    private static volatile String token;

    public static String authToken(Context c) {
        // The cached value wins, so prefs and the Keystore are read at most once per process while
        // a token exists.
        String t = token;
        if (t != null) return t;
        SharedPreferences p = prefs(c);
        // One-time migration from the old plaintext "authToken" key: store it
        // encrypted, then drop the plaintext copy.
        String legacy = p.getString("authToken", null);
        if (legacy != null) {
            // storeToken also fills the cache. The encrypted copy is written before the plaintext
            // key is removed.
            storeToken(c, legacy);
            p.edit().remove("authToken").apply();
            return legacy;
        }
        String enc = p.getString("authTokenEnc", null);
        if (enc == null) return null;
        try {
            // Decryption throws when the Keystore key is gone or the blob fails the GCM tag check.
            // The cache is set only on success.
            token = SecureStore.decrypt(enc);
            return token;
        } catch (Exception e) {
            // Unreadable: drop it so the user signs in again.
            log("Login: stored token unreadable, please sign in again (" + e.getClass().getSimpleName() + ")");
            p.edit().remove("authTokenEnc").apply();
            return null;
        }
    }

    private static void storeToken(Context c, String tokenValue) {
        // The cache is set first, so even if encryption throws, authToken returns this value for
        // the rest of the process.
        token = tokenValue;
        try {
            prefs(c).edit().putString("authTokenEnc", SecureStore.encrypt(tokenValue)).apply();
        } catch (Exception e) {
            // Encryption failed: keep the token in memory only, so the login still
            // works until the process ends.
            log("Login: couldn't store the token securely (" + e + "); it lasts until the app closes");
        }
    }

    public static String email(Context c) { return prefs(c).getString("email", null); }

    public static void setLogin(Context c, String tokenValue, String email) {
        unlocked = true;   // a successful sign-in always unlocks for this process
        storeToken(c, tokenValue);
        prefs(c).edit().putString("email", email).apply();
    }

    public static void clearLogin(Context c) {
        unlocked = false;
        // Without clearing the cache, authToken would keep returning the old token from memory
        // after prefs are wiped. The session id is dropped as well.
        token = null;
        prefs(c).edit().remove("authToken").remove("authTokenEnc").remove("email").remove("sessionId").apply();
    }

    public static String sessionId(Context c) { return prefs(c).getString("sessionId", null); }

    public static void setSession(Context c, String id) {
        prefs(c).edit().putString("sessionId", id).apply();
    }

    public static String videoSettings(Context c) { return prefs(c).getString("video", null); }
    public static void setVideoSettings(Context c, String json) {
        prefs(c).edit().putString("video", json).apply();
    }

    public static void clearSession(Context c) {
        prefs(c).edit().remove("sessionId").apply();
    }

    /** Whether Waze navigation has been confirmed for this install; once set it
     *  stays set. */
    public static boolean wazeVerified(Context c) { return prefs(c).getBoolean("wazeVerified", false); }
    public static void setWazeVerified(Context c) {
        // Only the first call writes; later calls cost a read but no disk write.
        if (!wazeVerified(c)) prefs(c).edit().putBoolean("wazeVerified", true).apply();
    }

    /** Opens the diagnostics log file and logs the app start. */
    public static void init(Context c) {
        // getExternalFilesDir can return null when shared storage is unavailable. logFile then
        // stays unset, and logging goes only to memory and logcat.
        File dir = c.getExternalFilesDir("logs");
        if (dir != null && (dir.isDirectory() || dir.mkdirs()))
            logFile = new File(dir, "weldetec.log");
        log("App started (" + versionName(c) + ", Android "
                + android.os.Build.VERSION.RELEASE + ", " + android.os.Build.MODEL + ")");
    }

    // ── Crash capture ──

    private static final String CRASH_FILE = "crash.txt";

    /** Saves an uncaught crash plus the tail of the log, so it can be re-sent
     *  later by App once we're logged in. Best-effort. */
    public static void saveCrash(Context c, Thread thread, Throwable error) {
        // Throwable is caught because this runs inside the uncaught-exception handler, where a
        // second failure must not stop the previous handler from being called.
        try {
            StringWriter sw = new StringWriter();
            error.printStackTrace(new PrintWriter(sw));
            // The report is a header line, the stack trace, then up to the last 150,000 bytes of
            // the log file, or the memory buffer when there is no file.
            StringBuilder out = new StringBuilder()
                    .append("Crash in thread ").append(thread.getName())
                    .append(" (").append(versionName(c))
                    .append(", Android ").append(android.os.Build.VERSION.RELEASE)
                    .append(", ").append(android.os.Build.MODEL).append(")\n\n")
                    .append(sw)
                    .append("\n--- log ---\n")
                    .append(logTail(150_000));
            // Overwrites any unsent crash.txt, so only the latest crash is kept.
            try (FileOutputStream fos = new FileOutputStream(
                    new File(c.getFilesDir(), CRASH_FILE))) {
                fos.write(out.toString().getBytes("UTF-8"));
            }
        } catch (Throwable ignored) {
        }
    }

    /** The saved crash report, if one is waiting to be sent. */
    public static File pendingCrash(Context c) {
        File f = new File(c.getFilesDir(), CRASH_FILE);
        return f.exists() ? f : null;
    }

    /** The device's last known fix, rounded to ~1 km, if it is under 10 minutes
     *  old. Null when nothing recent is known; the caller just omits location
     *  then. Uses last-known reads only: no permission prompt ever fires here. */
    public static double[] recentLocation(Context context) {
        LocationManager lm = context.getSystemService(LocationManager.class);
        android.location.Location best = null;
        // Keeps the fix with the largest elapsed-realtime stamp, that is, the newest; with strict
        // > the earlier provider in this order wins a tie.
        for (String provider : new String[]{
                LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            // A missing permission throws SecurityException and a provider the device lacks throws
            // IllegalArgumentException; either one just skips that provider.
            try {
                android.location.Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null
                        || l.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos()))
                    best = l;
            } catch (SecurityException | IllegalArgumentException ignored) {}
        }
        if (best == null) return null;
        // Both stamps use the elapsed-realtime clock, so wall-clock changes don't affect the age.
        // 600,000,000,000 ns is 600 s. Rounding to two decimals takes a latitude of 48.8566 to
        // round(4885.66) = 4886, which gives 48.86.
        if (android.os.SystemClock.elapsedRealtimeNanos() - best.getElapsedRealtimeNanos()
                > 600_000_000_000L) return null;   // older than 10 minutes: not "recent"
        // ~1 km grid: fuzzy enough for "approximate area".
        return new double[]{ Math.round(best.getLatitude() * 100) / 100.0,
                Math.round(best.getLongitude() * 100) / 100.0 };
    }

    // ── Version info ──

    /** The app's version code; 0 on failure. */
    public static long versionCode(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return pi.getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The app's human version (eg "1.0.0"); "?" on failure. */
    public static String versionName(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    // ── Diagnostics log ──

    public static void log(String line) {
        // Each line goes to logcat at once, then to the memory buffer under the LOG lock, then to
        // the file asynchronously; listeners run last, on the caller's thread.
        Log.i(TAG, line);
        Date now = new Date();
        String ts = new SimpleDateFormat("HH:mm:ss", Locale.US).format(now);
        final String entry = ts + "  " + line;
        final List<Runnable> listeners;
        synchronized (LOG) {
            LOG.add(entry);
            while (LOG.size() > 200) LOG.remove(0);
            // Listeners are copied under the lock and run after it is released, so a listener that
            // adds or removes listeners does not disturb this loop.
            listeners = new ArrayList<>(LISTENERS);
        }
        File f = logFile; // snapshot (may be re-opened by init)
        if (f != null) {
            // The file line carries the full date and milliseconds, while the buffer keeps only
            // HH:mm:ss; both come from the same instant.
            String fullTs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now);
            final String fileLine = fullTs + "  " + line + "\n";
            // f and fileLine are captured now, and the single writer thread runs tasks in
            // submission order, so lines reach the file in call order.
            LOG_WRITER.execute(() -> append(f, fileLine));
        }
        for (Runnable r : listeners) r.run();
    }

    /** Appends one line, rotating to a single .1 backup past LOG_FILE_MAX. Runs on
     *  the single-thread writer, so no extra locking needed. */
    private static void append(File f, String line) {
        try {
            // Any old backup is deleted and the live file is renamed to take its place, so about 4
            // MB at most is kept across the two files. If either step fails, the line is dropped.
            if (f.length() > LOG_FILE_MAX) {
                File backup = new File(f.getParentFile(), "weldetec.1.log");
                if (backup.exists() && !backup.delete()) return;
                if (!f.renameTo(backup)) return;
            }
            // Append mode; after a rotation this creates a fresh weldetec.log.
            try (java.io.FileWriter fw = new java.io.FileWriter(f, true)) {
                fw.write(line);
            }
        } catch (Exception ignored) {
            // best-effort: a failed write just drops the line
        }
    }

    /** The most recent ~maxBytes of the persisted log, for crash reports. */
    public static String logTail(int maxBytes) {
        File f = logFile;
        if (f == null || !f.exists()) return logText();
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r")) {
            // For a 200,000-byte file and maxBytes of 150,000, start is 50,000 and 150,000 bytes
            // are read. A shorter file is read whole, so the int cast stays within maxBytes.
            long start = Math.max(0, raf.length() - maxBytes);
            byte[] bytes = new byte[(int) (raf.length() - start)];
            raf.seek(start);
            raf.readFully(bytes);
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return logText(); // fall back to the in-memory buffer
        }
    }

    /** The captured log lines, newest first, for the diagnostics panel. */
    public static String logText() {
        synchronized (LOG) {
            StringBuilder out = new StringBuilder();
            // Walks backwards so the newest line comes first.
            for (int i = LOG.size() - 1; i >= 0; i--) out.append(LOG.get(i)).append('\n');
            return out.toString();
        }
    }

    /** Listeners run on the thread that called log(); callers update the UI on the
     *  main thread. */
    public static void addListener(Runnable r) { synchronized (LOG) { LISTENERS.add(r); } }

    /**
     * Shares the monitor with log's snapshot, so a listener removed while log is running may still
     * be called once from that snapshot.
     */
    public static void removeListener(Runnable r) { synchronized (LOG) { LISTENERS.remove(r); } }
}
