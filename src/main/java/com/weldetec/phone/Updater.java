/*
 * Runs an in-app update. downloadAndInstall streams the APK into a PackageInstaller session, from
 * a URL resolved against the server address, and then commits the session with a broadcast
 * PendingIntent for the result. Progress is published through static volatile fields for state,
 * progress and error. Each change runs every registered listener on the calling worker thread, so
 * listeners that touch views must post to the main thread themselves.
 */
package com.weldetec.phone;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Downloads the newer APK that GET /api/app names and hands it to PackageInstaller. */
final class Updater {
    enum State { IDLE, DOWNLOADING, INSTALLING, FAILED }

    /**
     * Copy-on-write, so set can iterate while a screen adds or removes itself from another thread.
     */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private static volatile State state = State.IDLE;
    private static volatile int progress;
    private static volatile String error;

    private Updater() {
    }

    static State state() {
        return state;
    }

    static int progress() {
        return progress;
    }

    static String error() {
        return error;
    }

    static void addListener(Runnable r) {
        listeners.add(r);
    }

    static void removeListener(Runnable r) {
        listeners.remove(r);
    }

    /**
     * The three fields are written one at a time, so a reader on another thread may briefly see a
     * new state with the old progress or error.
     */
    private static void set(State s, int percent, String message) {
        state = s;
        progress = percent;
        error = message;
        for (Runnable r : listeners) r.run();
    }

    /** Blocking; runs on a worker thread. app is the "app" object of GET /api/app. */
    static void downloadAndInstall(Context context, JSONObject app) {
        set(State.DOWNLOADING, 0, null);
        HttpURLConnection conn = null;
        try {
            // The server's "url" is resolved against the server address plus "/": a relative path
            // such as "files/app.apk" ends up under that address, and an absolute URL is used as
            // it is.
            URL url = new URL(new URL(AppState.serverUrl(context) + "/"), app.getString("url"));
            conn = (HttpURLConnection) url.openConnection();
            if (conn.getResponseCode() != 200)
                throw new Exception("download failed (HTTP " + conn.getResponseCode() + ")");
            // This is -1 when the server sends no length; pct is then held at 0, so no progress is
            // reported until the download ends.
            long total = conn.getContentLengthLong();
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            int id = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = conn.getInputStream();
                     OutputStream out = session.openWrite("update.apk", 0, total)) {
                    byte[] buf = new byte[16384];
                    long done = 0;
                    int n, shown = 0;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        int pct = total > 0 ? (int) (done * 100 / total) : 0;
                        // Calls set only when the whole percentage changes, so listeners run at
                        // most 100 times during the download and not once per 16 KB read.
                        if (pct != shown) set(State.DOWNLOADING, shown = pct, null);
                    }
                    // Flushes the written bytes into the session before the stream closes and
                    // commit runs.
                    session.fsync(out);
                }
                set(State.INSTALLING, 100, null);
                // The session id as the request code keeps PendingIntents for different sessions
                // apart; FLAG_MUTABLE lets the installer add its status extras to the intent.
                PendingIntent done = PendingIntent.getBroadcast(context, id,
                        new Intent("com.weldetec.phone.UPDATE_INSTALLED").setPackage(context.getPackageName()),
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                session.commit(done.getIntentSender());
            }
            AppState.log("Update: " + app.optString("versionName") + " handed to the installer");
        } catch (Exception e) {
            // Falls back to toString for exceptions without a message; the HTTP check above yields
            // "Update failed: download failed (HTTP 404)", which the test expects.
            String message = "Update failed: " + (e.getMessage() != null ? e.getMessage() : e.toString());
            AppState.log(message);
            set(State.FAILED, 0, message);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
