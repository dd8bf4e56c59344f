/*
 * Runs once per process: it initializes AppState, then puts a crash handler in front of whatever
 * handler was already installed, so every uncaught exception is written to disk before that
 * earlier handler runs. At startup it also uploads, on a background thread, any crash file left by
 * an earlier run. Depending on how the upload fails, the file is deleted or kept.
 */
package com.weldetec.phone;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

/** App-wide setup: initializes state, wires the global crash handler and sends
 *  any crash saved by the last run. */
public final class App extends Application {

    @Override public void onCreate() {
        super.onCreate();
        AppState.init(this);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            AppState.saveCrash(this, t, e);   // persist first, then hand to default
            if (previous != null) previous.uncaughtException(t, e);
        });
        sendPendingCrash();
    }

    /** A crash saved by the handler is reported when we're logged in; the file is
     *  kept for a retry on network errors, 401 and 5xx, and deleted otherwise. */
    private void sendPendingCrash() {
        File file = AppState.pendingCrash(this);
        // Nothing is sent while signed out; the file waits for a launch that has a token.
        if (file == null || AppState.authToken(this) == null) return;
        new Thread(() -> {
            try {
                String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
                new ApiClient(this).report("crash", text);
                file.delete();
                AppState.log("Sent the crash report from the last run");
            } catch (ApiClient.ApiException e) {
                if (e.status == 401 || e.status >= 500) return; // keep, retry later
                file.delete(); // a 4xx other than auth won't fix itself
            } catch (Exception ignored) {
                // network — keep the file and retry next launch
            }
        }, "crash-report").start();
    }
}
