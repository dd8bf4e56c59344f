/*
 * Builds every screen of the app in code, and render() tears down and rebuilds the whole view tree
 * from the current page, the stored sign-in and lock state, and any fetched data. Server calls,
 * the update check and the Waze probe run one at a time on a single background thread. Their
 * results are posted back through the main-thread handler, which stores them in fields and usually
 * calls render(). onResume registers the stream and updater listeners and starts a one-second
 * ticker, and onPause removes them again. Page changes go through show(), which also closes any
 * open account form and decides whether back returns home.
 */
package com.weldetec.phone;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.weldetec.phone.waze.WazeCheck;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Sign-in, the home checklist, the Waze setup guide and the account screen.
 */
public final class MainActivity extends Activity {

    /**
     * Request code for the location prompt; onRequestPermissionsResult reacts only to this code,
     * while the notification request in onCreate uses 1.
     */
    private static final int REQ_LOCATION = 2;
    /**
     * The same mask is passed to canAuthenticate and to the prompt builder, so the lock screen
     * appears only when the prompt can actually offer one of these authenticators.
     */
    private static final int BIOMETRICS = BiometricManager.Authenticators.BIOMETRIC_WEAK
            | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    /**
     * 6 × 3,600,000 = 21,600,000 ms, or six hours, measured against elapsedRealtime so changing
     * the wall clock does not affect it.
     */
    private static final long UPDATE_CHECK_MS = 6 * 3_600_000;
    /**
     * Package name used for the installed check, the launch intent and the store page.
     */
    private static final String WAZE = "com.waze";
    /**
     * Typed by the user into Waze's search bar; shown in the setup steps and in the undo note.
     */
    private static final String DEBUG_CODE = "2##2";
    private static final String CONFIG_CODE = "##@config";
    /**
     * The setting the guide asks the user to set to false; also named in the undo text.
     */
    private static final String WAZE_SETTING = "CAR_LIB_VALIDATE_HOST_CONNECTIONS";

    /**
     * A single thread, so queued work runs strictly in submit order: a logout queued after a login
     * runs after it finishes. The thread ends after a second idle, so a recreated activity leaves
     * none behind.
     */
    private final ExecutorService worker =
            new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Every background result is posted through this handler, because views may only be touched on
     * the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Helper used for all views and sizes; created in onCreate before anything is drawn.
     */
    private Ui ui;
    /**
     * The only container whose children change; render() empties and refills it.
     */
    private LinearLayout root;
    /**
     * Wraps root and carries the system-bar and keyboard padding.
     */
    private ScrollView scroll;

    /** Top-level page. */
    private enum Screen { HOME, SETUP, ACCOUNT }
    /**
     * Page requested by the user; render() draws it only once signed in and unlocked.
     */
    private Screen screen = Screen.HOME;
    /**
     * Switches the sign-in card between signing in and creating an account, which adds the invite
     * field and consent text.
     */
    private boolean registerMode;
    /**
     * Flipped by the two toggle handlers, each of which then redraws.
     */
    private boolean showServer;
    /**
     * True from the moment a Waze probe is queued until its result is posted, so a redraw in
     * between does not queue a second probe.
     */
    private boolean checking;
    /**
     * True while a biometric prompt is on screen; guards against the automatic prompt and the
     * Unlock button opening two at once.
     */
    private boolean biometricPrompted;
    /**
     * Last account response; null until loadAccount succeeds, and the source of the billing
     * section.
     */
    private JSONObject account;
    /**
     * Latest-version JSON when it is newer than the installed build, otherwise null; non-null
     * makes the home screen show the update card.
     */
    private JSONObject update;
    /**
     * Set when the user is sent to the unknown-sources settings, so onResume can continue the
     * update once permission is granted.
     */
    private boolean installWhenAllowed;
    /**
     * elapsedRealtime of the last update check; 0 means never checked or the last check failed,
     * which forces a new one.
     */
    private long lastUpdateCheck;

    /** What asking Waze found, fetched off the main thread. */
    private WazeCheck.Result wazeCheck;

    /** The pulsing status dot while running, cancelled on each redraw. */
    private ObjectAnimator pulse;

    /**
     * Stream state can change from other threads, so the redraw is posted to the main thread.
     */
    private final Runnable stateListener = () -> main.post(this::render);
    /**
     * Rebuilds the screen only when the updater state differs from the one the card was built for;
     * otherwise only the download percentage changes, avoiding a full rebuild on every progress
     * tick.
     */
    private final Runnable updateListener = () -> main.post(() -> {
        if (Updater.state() != this.shownUpdateState) render();
        // No structural change: just move the existing button's progress.
        else if (this.updateButton != null && Updater.state() == Updater.State.DOWNLOADING)
            this.updateButton.setText("Downloading… " + Updater.progress() + "%");
    });

    /** What the update card was last built for, so progress ticks can patch it in place. */
    private Updater.State shownUpdateState;
    /**
     * Button of the card currently on screen, or null when no card is shown; render() clears it
     * before rebuilding.
     */
    private TextView updateButton;

    /** True while the back callback is registered. */
    private boolean backRegistered;

    // Back from a subscreen returns home; on the home screen back is left to the system.
    private final OnBackInvokedCallback backToHome = () -> show(Screen.HOME);

    /**
     * Builds the window shell once (background, scroll view, padded root column); each later
     * render only replaces root's children.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ui = new Ui(this);
        // Solid window background, with no system contrast scrim on the navigation bar.
        getWindow().getDecorView().setBackgroundColor(0xff0b0f14);
        getWindow().setNavigationBarContrastEnforced(false);
        root = ui.column();
        // With fillViewport, root is stretched to at least the height of the screen even when its
        // content is short.
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(root);
        // Keep scrolled content inside the inset padding.
        scroll.setClipToPadding(true);
        int pad = ui.dp(20);
        root.setPadding(pad, pad, pad, pad);
        // Pad by the system bars and the keyboard, so nothing runs underneath them.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            // Combining the system bars with the keyboard means the bottom padding grows while the
            // keyboard is open, so the focused fields stay above it.
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.ime());
            scroll.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Consuming the insets stops them from reaching root and its children, so the padding
            // is applied only once, here.
            return WindowInsets.CONSUMED;
        });
        setContentView(scroll);
        // Notification permission only has to be requested at runtime from API 33; the answer is
        // not acted on here.
        if (Build.VERSION.SDK_INT >= 33) {
            // So the streaming notification can show.
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 1);
        }
    }

    /**
     * The order matters: the stale Waze result is dropped and listeners are attached before
     * render(), so this redraw and any later change both show current state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Ask Waze again; it may have been set up while the app was away.
        wazeCheck = null;
        // Registered before the resume and render below, so a state change they trigger still
        // reaches this screen.
        StreamService.addStateListener(stateListener);
        Updater.addListener(updateListener);
        // If the process was killed mid-stream, carry the session on.
        if (AppState.sessionId(this) != null && AppState.authToken(this) != null
                && !StreamService.isRunning()) {
            // Only when both a session id and a sign-in token are stored but the service is not
            // running.
            AppState.log("Stream: resuming the interrupted session");
            StreamService.resume(this);
        }
        // Throttled inside checkForUpdate to once per six hours.
        checkForUpdate();
        // The user may have just enabled "install unknown apps" in system settings.
        if (installWhenAllowed && update != null
                && getPackageManager().canRequestPackageInstalls()) startUpdate();
        // Cleared whether or not the install started, so a later resume never starts it without
        // the user asking again.
        installWhenAllowed = false;
        render();
        // Updates the stats once a second without redrawing the screen.
        main.post(ticker);
    }

    /**
     * Mirrors onResume, so listeners and the ticker never redraw a paused screen; background tasks
     * already queued still post their results.
     */
    @Override
    protected void onPause() {
        StreamService.removeStateListener(stateListener);
        Updater.removeListener(updateListener);
        main.removeCallbacks(ticker);
        super.onPause();
    }

    /**
     * Re-posts itself every 1000 ms; onResume posts the first run and onPause removes the pending
     * one, which ends the chain.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            updateStats();
            // Redraw once Waze is verified, so the checklist doesn't keep showing a stale row.
            if (screen == Screen.HOME && !shownVerified && AppState.wazeVerified(MainActivity.this))
                render();
            // Scheduled after the work, so each tick lands about a second after the previous one
            // finished.
            main.postDelayed(this, 1000);
        }
    };

    /**
     * Every page change goes through here: it closes any open account form, starts the account
     * fetch when entering the account page, redraws and scrolls back to the top.
     */
    private void show(Screen next) {
        screen = next;
        panel = Panel.NONE;
        if (next == Screen.ACCOUNT) loadAccount();
        render();
        scroll.scrollTo(0, 0);
    }

    /**
     * Rebuilds the visible page from scratch; references into the old tree are dropped first so
     * the ticker and update listener never write into detached views.
     */
    private void render() {
        if (pulse != null) pulse.cancel();
        pulse = null;
        // statusCard sets these again only when streaming, so while they are null updateStats does
        // nothing.
        statTime = statData = statCodec = null;
        updateButton = null;
        root.removeAllViews();
        // Tracks which page was actually drawn: the sign-in and lock screens count as home, so
        // back is left to the system there even when screen says SETUP.
        Screen next = Screen.HOME;
        // Priority order: no token shows sign-in; a locked session with usable biometrics shows
        // the lock screen; otherwise the requested page. Without usable biometrics the lock is
        // skipped.
        if (AppState.authToken(this) == null) {
            renderSignIn();
        } else if (!AppState.isUnlocked() && biometricAvailable()) {
            // The account is remembered, so ask for the fingerprint or PIN before showing it.
            renderLocked();
        } else if (screen == Screen.SETUP) {
            next = Screen.SETUP;
            renderSetup();
        } else if (screen == Screen.ACCOUNT) {
            next = Screen.ACCOUNT;
            renderAccount();
        } else {
            renderHome();
        }
        // Back is intercepted only while a subscreen is showing.
        setBackToHome(next != Screen.HOME);
        // Fills the stats at once, so a running card does not show dashes until the next tick.
        updateStats();
    }

    /** The back dispatcher exists from API 33; older versions back out as normal. */
    private void setBackToHome(boolean on) {
        // Comparing with backRegistered keeps registration and removal paired, so the callback is
        // added at most once.
        if (Build.VERSION.SDK_INT < 33 || on == backRegistered) return;
        if (on) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, backToHome);
        else getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backToHome);
        backRegistered = on;
    }

    /** Brand mark, product name and a one-line description, the top of a welcome screen. */
    private void addWelcomeHeader() {
        // Shared by the sign-in screen; the lock screen builds a similar header of its own.
        LinearLayout header = ui.column();
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        header.setPadding(0, ui.dp(36), 0, ui.dp(28));
        header.addView(ui.logo(76));
        TextView title = ui.title("WeldeTec");
        title.setPadding(0, ui.dp(18), 0, ui.dp(4));
        header.addView(centered(title));
        header.addView(centered(ui.body("Waze on your Tesla's screen.")));
        root.addView(header, Ui.matchWidth());
    }

    /**
     * Each redraw builds fresh fields, so switching the Sign in / Create account tab clears typed
     * text and refills only the stored email.
     */
    private void renderSignIn() {
        addWelcomeHeader();

        LinearLayout card = ui.card();
        card.addView(segmented());

        EditText email = ui.field("Email", Ui.emailInput());
        EditText password = ui.field(registerMode ? "Password (8+ characters)" : "Password",
                Ui.passwordInput());
        // Always created but added only in create mode; its empty text is still passed to login
        // when signing in.
        EditText invite = ui.field("Invite code", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (AppState.email(this) != null) email.setText(AppState.email(this));
        card.addView(email, ui.gapTop(18));
        card.addView(password, ui.gapTop(10));
        if (registerMode) card.addView(invite, ui.gapTop(10));

        // Stays hidden until a login attempt fails.
        TextView error = ui.text("", 14, 0xfff87171);
        error.setVisibility(View.GONE);
        card.addView(error, ui.gapTop(10));

        // The click handler is attached below because it needs the button itself to disable it.
        TextView go = ui.button(registerMode ? "Create account" : "Sign in", 0, null);
        go.setOnClickListener(v -> {
            // Disabling and dimming stop a second tap from queueing another login while the first
            // is still running.
            go.setEnabled(false);
            go.setAlpha(0.6f);
            error.setVisibility(View.GONE);
            String e = email.getText().toString();
            String p = password.getText().toString();
            String inv = invite.getText().toString();
            // Captured at tap time, so switching tabs while the request runs does not change which
            // kind of call it was.
            boolean creating = registerMode;
            worker.execute(() -> {
                try {
                    new ApiClient(this).login(e, p, creating, inv);
                    // Redrawing home lets render() pick the right branch from the stored sign-in
                    // state.
                    main.post(() -> show(Screen.HOME));
                } catch (Exception ex) {
                    // On failure the button is restored and message() turns the exception into one
                    // readable line.
                    main.post(() -> {
                        error.setText(message(ex));
                        error.setVisibility(View.VISIBLE);
                        go.setEnabled(true);
                        go.setAlpha(1f);
                    });
                }
            });
        });
        card.addView(go, ui.gapTop(16));
        root.addView(card, Ui.matchWidth());

        // Below the card: consent applies to sign-up only, then the site links.
        LinearLayout below = ui.column();
        // Holds the sign-up consent line, when in create mode, and then the links.
        below.setGravity(Gravity.CENTER_HORIZONTAL);
        below.setPadding(0, ui.dp(12), 0, 0);
        if (registerMode) {
            TextView consent = ui.text(
                    "By creating an account you agree to the Terms and the Privacy policy.",
                    13, 0xff94a3b8);
            below.addView(centered(consent));
        }
        // Help, Terms and Privacy open inside the app through DocActivity.
        LinearLayout legal = ui.row();
        legal.setGravity(Gravity.CENTER_HORIZONTAL);
        legal.addView(ui.link("Help", 0xff94a3b8, v -> DocActivity.open(this, "/help")));
        legal.addView(ui.text("  ·  ", 14, 0xff94a3b8));
        legal.addView(ui.link("Terms", 0xff94a3b8, v -> DocActivity.open(this, "/terms")));
        legal.addView(ui.text("  ·  ", 14, 0xff94a3b8));
        legal.addView(ui.link("Privacy", 0xff94a3b8, v -> DocActivity.open(this, "/privacy")));
        below.addView(legal, Ui.matchWidth());
        root.addView(below, Ui.matchWidth());
    }

    /**
     * Flips showServer and redraws; the sign-in screen itself does not read the flag.
     */
    private void toggleServerSignIn(View v) { showServer = !showServer; render(); }

    /**
     * Returns the same view, so it can be used inline inside addView calls.
     */
    private static TextView centered(TextView t) { t.setGravity(Gravity.CENTER_HORIZONTAL); return t; }

    /** The Sign in / Create account switch, drawn as one control with a highlight on the current one. */
    private View segmented() {
        // Tab 0 is Sign in and tab 1 is Create account; tapping a tab sets registerMode and
        // redraws the whole screen.
        LinearLayout bar = ui.row();
        bar.setBackground(ui.rounded(0xff1c2430, 14));
        bar.setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4));
        String[] labels = { "Sign in", "Create account" };
        for (int i = 0; i < 2; i++) {
            // Read as (i == 1) == registerMode: with registerMode false, tab 0 gives false ==
            // false, true, and tab 1 gives true == false, false.
            boolean selected = i == 1 == registerMode;
            TextView tab = ui.text(labels[i], 15, selected ? 0xfff1f5f9 : 0xff94a3b8);
            tab.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, ui.dp(10), 0, ui.dp(10));
            if (selected) tab.setBackground(ui.rounded(0xff263142, 11));
            // Copied into a final local so the click lambda can capture this tab's value.
            final boolean create = i == 1;
            tab.setOnClickListener(v -> { registerMode = create; render(); });
            // Zero width with weight 1 gives the two tabs equal halves of the bar.
            bar.addView(tab, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        return bar;
    }

    // --- Server address ---

    private View serverField() {
        // Saves the address when the field loses focus and on the keyboard action; returning false
        // leaves the default action handling in place.
        EditText f = ui.field("https://…", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        f.setText(AppState.serverUrl(this));
        f.setOnFocusChangeListener((v, gained) -> { if (!gained) AppState.setServerUrl(this, f.getText().toString()); });
        f.setOnEditorActionListener((v, a, e) -> { AppState.setServerUrl(this, f.getText().toString()); return false; });
        return f;
    }

    // --- Fingerprint / face / device PIN ---

    private boolean biometricAvailable() {
        // A missing manager, or any result other than success (no hardware, nothing enrolled),
        // counts as unavailable, and render() then skips the lock screen.
        BiometricManager bm = getSystemService(BiometricManager.class);
        return bm != null && bm.canAuthenticate(BIOMETRICS) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Shown when a signed-in session is still locked; nothing of the account beyond the stored
     * email is visible.
     */
    private void renderLocked() {
        LinearLayout top = ui.column();
        top.setGravity(Gravity.CENTER_HORIZONTAL);
        top.setPadding(0, ui.dp(64), 0, ui.dp(32));
        top.addView(ui.logo(76));
        TextView title = ui.title("Welcome back");
        title.setPadding(0, ui.dp(18), 0, ui.dp(4));
        top.addView(centered(title));
        top.addView(centered(ui.body(AppState.email(this))));
        root.addView(top, Ui.matchWidth());

        root.addView(ui.button("Unlock", 0, v -> promptBiometric()));

        // Escape hatch for when unlocking isn't possible: sign out and fall back to the password.
        LinearLayout bottom = ui.column();
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        bottom.setPadding(0, ui.dp(8), 0, 0);
        bottom.addView(centered(ui.link("Sign in with password instead", 0xff94a3b8, v -> {
            // Logout runs on the worker; the redraw afterwards picks the screen from the stored
            // state that follows it.
            worker.execute(() -> { new ApiClient(this).logout(); main.post(this::render); });
        })));
        root.addView(bottom, Ui.matchWidth());

        // Prompt once automatically; tapping the button retries if they cancelled.
        if (!biometricPrompted) main.post(this::promptBiometric);
    }

    /**
     * The flag is set before showing the prompt and cleared on success or error, so only one
     * prompt can be open and a cancel leaves the button able to retry.
     */
    private void promptBiometric() {
        if (biometricPrompted) return;
        biometricPrompted = true;
        BiometricPrompt prompt = new BiometricPrompt.Builder(this)
                .setTitle("Unlock WeldeTec")
                .setSubtitle(AppState.email(this))
                .setAllowedAuthenticators(BIOMETRICS)
                .build();
        // Callbacks run on the main executor, so they can change fields and call render()
        // directly.
        prompt.authenticate(new CancellationSignal(), getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(
                            BiometricPrompt.AuthenticationResult result) {
                        // Marks the session unlocked before redrawing, so the next render passes
                        // the lock branch.
                        AppState.setUnlocked(true);
                        biometricPrompted = false;
                        render();
                    }
                    @Override public void onAuthenticationError(int code, CharSequence msg) {
                        biometricPrompted = false;   // leave the unlock button to retry
                    }
                });
    }

    /**
     * The home page: header, optional update card, status card, the pre-drive checklist and the
     * in-car steps.
     */
    private void renderHome() {
        root.addView(header());
        // Only when a newer version was found by checkForUpdate.
        if (update != null) root.addView(updateCard(), ui.gapTop(20));
        root.addView(statusCard(), ui.gapTop(20));

        // Checklist of what the phone needs before a drive.
        root.addView(ui.label("Before you drive"));
        LinearLayout setup = ui.card();
        setup.setPadding(ui.dp(18), ui.dp(8), ui.dp(18), ui.dp(8));
        // Re-read on every redraw, so installing Waze and coming back updates the row.
        boolean wazeInstalled = isInstalled(WAZE);
        setup.addView(check(wazeInstalled, "Waze is installed",
                wazeInstalled ? null : "WeldeTec shows the Waze app from this phone.",
                wazeInstalled ? null : ui.link("Install", 0xff33ccff, v -> openStore(WAZE))));
        setup.addView(ui.divider());
        // Read live rather than cached; the permission result handler simply redraws.
        boolean haveLocation = checkSelfPermission(
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        setup.addView(check(haveLocation, "Location access",
                haveLocation ? null : "Lets Waze follow your car while WeldeTec runs.",
                haveLocation ? null : ui.link("Allow", 0xff33ccff, v -> requestLocation())));
        setup.addView(ui.divider());
        setup.addView(wazeSetupRow(wazeInstalled));
        root.addView(setup, Ui.matchWidth());

        // How to reach it from the car.
        root.addView(ui.label("In your Tesla"));
        LinearLayout reach = ui.card();
        reach.setPadding(ui.dp(18), ui.dp(8), ui.dp(18), ui.dp(8));
        String placeName = AppState.serverUrl(this).replaceFirst("^https?://", "");
        reach.addView(step(1, "Open the browser", null));
        reach.addView(step(2, "Go to " + placeName, null));
        reach.addView(step(3, "Sign in as " + AppState.email(this),
                "You stay signed in. Next time it connects by itself."));
        root.addView(reach, Ui.matchWidth());
    }

    // --- Waze debug-mode setup ---

    // The verified state last shown, so the ticker can notice the moment Waze is verified.
    private boolean shownVerified;

    /**
     * Drawing this row can also start a Waze probe, and it returns one of four rows: set up,
     * checking, not set up, or could not ask.
     */
    private View wazeSetupRow(boolean wazeInstalled) {
        boolean configured = AppState.wazeVerified(this);
        // Remembered so the ticker can notice the moment verification turns true and redraw.
        shownVerified = configured;
        // Ask Waze unless it's not installed, streaming is on, a verdict is in or a check is running.
        if (!configured && wazeInstalled && !StreamService.isRunning() && wazeCheck == null
                && !checking) {
            // Set before the task is queued, so a redraw before the result arrives does not queue
            // a second probe.
            checking = true;
            worker.execute(() -> {
                WazeCheck.Result r = WazeCheck.run(this);
                // Persisted on the worker before posting, so the stored flag is set even if the
                // result field is cleared by onResume meanwhile.
                if (r == WazeCheck.Result.ACCEPTED) AppState.setWazeVerified(this);
                main.post(() -> {
                    checking = false;
                    wazeCheck = r;
                    // Redraws only if still on home; otherwise the stored result is used at the
                    // next render.
                    if (screen == Screen.HOME) render();
                });
            });
        }

        // A stored verification wins over any probe result.
        if (configured)
            return ui.listRow(ui.badge("✓", 0xff052e1c, 0xff34d399, 26),
                    "Waze is set up for WeldeTec", null,
                    ui.link("Guide", 0xff94a3b8, v -> show(Screen.SETUP)));
        // A probe still running.
        if (checking)
            return ui.listRow(ui.badge("…", 0xff94a3b8, 0xff1c2430, 26),
                    "Waze is set up for WeldeTec", "Checking with Waze…", null);
        if (wazeCheck == WazeCheck.Result.REJECTED)
            return ui.listRow(ui.badge("!", 0xff2b1d02, 0xfffbbf24, 26),
                    "Waze isn't set up yet",
                    "A one-time change in Waze, about a minute. Already did it? Close Waze fully "
                            + "and come back.",
                    ui.link("Set up", 0xff33ccff, v -> show(Screen.SETUP)));
        // Any result other than accepted or rejected.
        return ui.listRow(ui.badge("?", 0xff94a3b8, 0xff1c2430, 26),
                "Waze is set up for WeldeTec",
                "Couldn't ask Waze right now. It's checked again when you start.",
                ui.link("Guide", 0xff33ccff, v -> show(Screen.SETUP)));
    }

    // --- Updates ---

    private View updateCard() {
        // Records the state this card was built for, which updateListener compares to decide
        // between a rebuild and a text patch.
        Updater.State state = Updater.state();
        shownUpdateState = state;
        LinearLayout card = ui.card();
        card.addView(ui.heading("Update available"));
        // optString returns an empty string for a missing key, so missing notes add nothing and a
        // missing version name leaves a gap.
        TextView what = ui.body("WeldeTec " + update.optString("versionName") + " is ready to install."
                + (update.optString("notes").isEmpty() ? "" : " " + update.optString("notes")));
        what.setPadding(0, ui.dp(6), 0, 0);
        card.addView(what);

        // The error line appears only in the failed state, and only when the updater has a
        // message.
        if (state == Updater.State.FAILED && Updater.error() != null) {
            TextView err = ui.text(Updater.error(), 14, 0xfff87171);
            card.addView(err, ui.gapTop(10));
        }

        // Every state not listed, such as idle, shows the plain Update now label.
        String label = switch (state) {
            case DOWNLOADING -> "Downloading… " + Updater.progress() + "%";
            case INSTALLING  -> "Opening the installer…";
            case FAILED      -> "Try again";
            default          -> "Update now";
        };
        updateButton = ui.button(label, 0, v -> startUpdate());
        // Disabled while downloading or installing, so the update cannot be started twice.
        boolean busy = state == Updater.State.DOWNLOADING || state == Updater.State.INSTALLING;
        updateButton.setEnabled(!busy);
        updateButton.setAlpha(busy ? 0.7f : 1f);
        card.addView(updateButton, ui.gapTop(14));
        return card;
    }

    /**
     * Does nothing without a known update; otherwise either asks for install permission or starts
     * the download.
     */
    private void startUpdate() {
        if (update == null) return;
        // Android blocks installing downloaded apps until the user allows this one.
        if (!getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this)
                    .setTitle("Allow updates")
                    .setMessage("To install updates, Android needs your permission for WeldeTec to"
                            + " install apps. Turn on “Allow from this source”, then come back.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Open settings", (d, w) -> {
                        installWhenAllowed = true;
                        startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())));
                    }).show();
            return;
        }
        // Copied to a local, so the download uses the update as it was at the tap even if a later
        // check replaces the field.
        JSONObject u = update;
        // Queued on the same worker, so it waits behind any request already running.
        worker.execute(() -> Updater.downloadAndInstall(this, u));
    }

    /** Asks for a newer version at most once per six hours. */
    private void checkForUpdate() {
        // Example: last checked at 1,000,000 ms and resumed at 5,000,000 ms; the 4,000,000 ms gap
        // is under 21,600,000, so no request is made.
        long now = SystemClock.elapsedRealtime();
        if (lastUpdateCheck != 0 && now - lastUpdateCheck < UPDATE_CHECK_MS) return;
        // Stamped before the request, so resumes during the request do not start another.
        lastUpdateCheck = now;
        worker.execute(() -> {
            try {
                JSONObject latest = new ApiClient(this).latestApp();
                // optLong gives 0 for a missing versionCode, so such a reply never counts as
                // newer.
                boolean newer = latest != null
                        && latest.optLong("versionCode") > AppState.versionCode(this);
                main.post(() -> {
                    // A reply that is not newer clears the field and hides the card at the next
                    // redraw; an immediate redraw happens only for a newer version on home.
                    update = newer ? latest : null;
                    if (newer && screen == Screen.HOME) render();
                });
            } catch (Exception ignored) {
                // Retry on the next resume.
                lastUpdateCheck = 0;
            }
        });
    }

    // --- Header (home) ---

    private View header() {
        // Brand on the left and the account avatar on the right.
        LinearLayout bar = ui.row();
        bar.addView(ui.logo(36));
        TextView brand = ui.heading("WeldeTec");
        brand.setPadding(ui.dp(12), 0, 0, 0);
        // Weight 1 lets the brand take the spare width, which pushes the avatar to the far end.
        bar.addView(brand, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Tap to reach the account.
        String who = AppState.email(this);
        // Null or empty gives "?"; the root locale keeps uppercasing the same in every language,
        // for example "i" never becomes a dotted capital I.
        String initial = who == null || who.isEmpty() ? "?" : who.substring(0, 1).toUpperCase(Locale.ROOT);
        TextView avatar = ui.badge(initial, 0xfff1f5f9, 0xff1c2430, 38);
        avatar.setOnClickListener(v -> show(Screen.ACCOUNT));
        avatar.setContentDescription("Account");
        bar.addView(avatar);
        return bar;
    }

    // --- Home status card ---

    /** Stat values of the running card, updated each second by the ticker. */
    private TextView statTime, statData, statCodec;

    /**
     * Three states come from two flags: not running, running and waiting for the car, or running
     * and live on the car.
     */
    private View statusCard() {
        LinearLayout card = ui.card();
        boolean running = StreamService.isRunning();
        boolean onCar = StreamService.isCarConnected();

        LinearLayout status = ui.row();
        // Colour and label follow the same three-way choice.
        View dot = ui.dot(!running ? 0xff475569 : onCar ? 0xff34d399 : 0xfffbbf24, 10);
        status.addView(dot);
        String label = !running ? "Not running" : onCar ? "Live on your car" : "Waiting for your car";
        TextView tag = ui.text(label, 13, !running ? 0xff94a3b8 : onCar ? 0xff34d399 : 0xfffbbf24);
        tag.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tag.setPadding(ui.dp(8), 0, 0, 0);
        status.addView(tag);
        card.addView(status);
        // Pulse the dot while running; render() cancels it on every redraw.
        if (running) {
            // Fades alpha from 1 to 0.25 over 900 ms and back, one full pulse every 1.8 s, until
            // render() cancels it.
            pulse = ObjectAnimator.ofFloat(dot, View.ALPHA, 1f, 0.25f);
            pulse.setDuration(900);
            pulse.setRepeatCount(ObjectAnimator.INFINITE);
            pulse.setRepeatMode(ObjectAnimator.REVERSE);
            pulse.start();
        }

        TextView line = ui.title(!running ? "Ready when you are"
                : onCar ? "Waze is on your car" : "Open WeldeTec in your Tesla");
        line.setPadding(0, ui.dp(12), 0, ui.dp(6));
        card.addView(line);

        String detail = !running ? "Start Waze here, then open WeldeTec in your Tesla's browser."
                : onCar ? "You can lock your phone and put it away. Keep it charging on longer drives."
                : "It connects as soon as your Tesla's browser is signed in.";
        card.addView(ui.body(detail));

        // The stat views are assigned only here; when not running they stay null and updateStats
        // returns at once.
        if (running) {
            LinearLayout stats = ui.row();
            stats.setBackground(ui.rounded(0xff1c2430, 14));
            stats.setPadding(ui.dp(4), ui.dp(12), ui.dp(4), ui.dp(12));
            statTime = stat(stats, "Time");
            statData = stat(stats, "Data used");
            statCodec = stat(stats, "Video");
            card.addView(stats, ui.gapTop(18));
            card.addView(ui.button("Stop", 2, v -> StreamService.stop(this)), ui.gapTop(16));
        } else {
            // The listener is set afterwards because startWaze needs the button to disable it.
            TextView start = ui.button("Start Waze", 0, null);
            start.setOnClickListener(v -> startWaze(start));
            card.addView(start, ui.gapTop(20));
        }
        return card;
    }

    /**
     * Adds a labelled column with equal width and returns its value view for updateStats to fill.
     */
    private TextView stat(LinearLayout row, String label) {
        LinearLayout col = ui.column();
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView value = ui.text("—", 17, 0xfff1f5f9);
        value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        col.addView(value);
        col.addView(ui.text(label, 12, 0xff94a3b8));
        row.addView(col, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return value;
    }

    /**
     * Reads elapsed time, bytes sent and codec straight from the service each tick; all three
     * views are set together, so checking one is enough.
     */
    private void updateStats() {
        if (statTime == null) return;   // the card is not on screen
        // Clamped at 0, so a start time later than now shows 0:00.
        long secs = Math.max(0, (SystemClock.elapsedRealtime() - StreamService.startedAt()) / 1000);
        // Example: 3,725 s gives "1:02:05" and 125 s gives "2:05"; hours appear only from 3,600 s.
        statTime.setText(secs >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60)
                : String.format(Locale.US, "%d:%02d", secs / 60, secs % 60));
        // Decimal megabytes: 2,345,678 bytes gives "2.3 MB"; 12,600,000 gives "13 MB", whole
        // numbers from 10 MB up.
        double mb = StreamService.bytesSent() / 1e6;
        statData.setText(mb < 10 ? String.format(Locale.US, "%.1f MB", mb)
                : String.format(Locale.US, "%.0f MB", mb));
        String codec = StreamService.codec();
        // A null codec shows a dash.
        statCodec.setText(codec == null ? "—" : codec);
    }

    // --- Checklist rows ---

    private View check(boolean ok, String title, String detail, View action) {
        // Green tick when done, amber "!" with an optional hint and action when not.
        TextView icon = ui.badge(ok ? "✓" : "!",
                ok ? 0xff052e1c : 0xff2b1d02,
                ok ? 0xff34d399 : 0xfffbbf24, 26);
        return ui.listRow(icon, title, detail, action);
    }

    /**
     * Numbered badge for ordered steps.
     */
    private View step(int n, String title, String detail) {
        return ui.listRow(ui.badge(String.valueOf(n), 0xff33ccff, 0xff0e2a36, 28), title, detail, null);
    }

    // --- Set up Waze ---

    private void renderSetup() {
        // The Waze guide page; back and Done both return home.
        root.addView(backHeader("Set up Waze"));
        root.addView(ui.body("Waze only shows its screen on official car systems. This one-time "
                + "change lets WeldeTec act as your car. You do it once per phone, and it stays set."
        ), ui.gapTop(12));

        LinearLayout steps = ui.card();
        steps.setPadding(ui.dp(18), ui.dp(8), ui.dp(18), ui.dp(12));
        // A divider goes before every step but the first, and a code chip follows only steps whose
        // third entry is non-null.
        for (int i = 0; i < WAZE_STEPS.length; i++) {
            if (i > 0) steps.addView(ui.divider());
            steps.addView(step(i + 1, WAZE_STEPS[i][0], WAZE_STEPS[i][1]));
            if (WAZE_STEPS[i][2] != null) steps.addView(codeChip(WAZE_STEPS[i][2]));
        }
        root.addView(steps, ui.gapTop(20));

        root.addView(ui.button("Open Waze", 0, v -> openWaze()), ui.gapTop(20));
        root.addView(ui.button("Done", 1, v -> show(Screen.HOME)), ui.gapTop(10));

        LinearLayout why = ui.card();
        why.addView(ui.heading("Is this safe?"));
        TextView a = ui.body("It only changes which apps may display Waze's car screen. Your Waze "
                + "account, routes and other settings are not affected. To undo it, set "
                + WAZE_SETTING + " back to true. Debug mode can be turned off again "
                + "by searching " + DEBUG_CODE + ".");
        a.setPadding(0, ui.dp(6), 0, 0);
        why.addView(a);
        root.addView(why, ui.gapTop(20));
    }

    /**
     * Each row is title, detail and an optional code; the row order is the step numbering shown.
     */
    private static final String[][] WAZE_STEPS = {
        { "Open Waze", "Use the Open Waze button below.", null },
        { "Turn on debug mode", "Tap the search bar (“Where to?”), enter this code and search:",
                DEBUG_CODE },
        { "Confirm", "Waze shows a debug-mode message. Tap OK.", null },
        { "Open Waze's settings list", "Search again, this time for:",
                CONFIG_CODE },
        { "Turn the setting off", "Find this setting and make sure it is set to false:",
                WAZE_SETTING },
        { "Come back and start", "Return to WeldeTec and tap Start Waze. Once Waze shows on your "
                + "car, the checklist marks this step done.", null },
    };

    /** A monospace code you can read at arm's length, with a copy button. */
    private View codeChip(String code) {
        // The left padding lines the chip up under the step text rather than the number badge.
        LinearLayout row = ui.row();
        row.setPadding(ui.dp(42), 0, 0, ui.dp(10));
        // Long codes use a smaller size and no extra letter spacing.
        TextView codeText = ui.text(code, code.length() > 12 ? 13 : 20, 0xfff1f5f9);
        codeText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        codeText.setLetterSpacing(code.length() > 12 ? 0 : 0.1f);
        // Selectable, so the user can also copy it by long press.
        codeText.setTextIsSelectable(true);
        codeText.setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(8));
        codeText.setBackground(ui.rounded(0xff1c2430, 10));
        row.addView(codeText, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView copy = ui.link("Copy", 0xff33ccff, null);
        copy.setOnClickListener(v -> {
            // The clipboard label is "Waze"; the button then reads "Copied" until the page is
            // redrawn.
            getSystemService(ClipboardManager.class)
                    .setPrimaryClip(ClipData.newPlainText("Waze", code));
            copy.setText("Copied");
        });
        row.addView(copy);
        return row;
    }

    // --- Account ---

    // Which inline form is open on the account screen.
    private enum Panel { NONE, PASSWORD, DELETE }
    /**
     * At most one inline form is open at a time; show() resets it to NONE on every page change.
     */
    private Panel panel = Panel.NONE;

    /**
     * The account page; sections are built from local state plus the fetched account, which may
     * still be null on the first draw.
     */
    private void renderAccount() {
        root.addView(backHeader("Account"));

        LinearLayout who = ui.card();
        String email = AppState.email(this);
        // Same initial rule as the home header.
        String initial = email == null || email.isEmpty() ? "?" : email.substring(0, 1).toUpperCase(Locale.ROOT);
        TextView avatar = ui.badge(initial, 0xfff1f5f9, 0xff1c2430, 44);
        who.addView(ui.listRow(avatar, email, "Signed in", null));
        root.addView(who, ui.gapTop(20));

        // Only shown when billing is turned on.
        JSONObject billing = account != null ? account.optJSONObject("billing") : null;
        // Absent until loadAccount has an answer whose billing block is enabled; the fetch then
        // redraws to add it.
        if (billing != null && billing.optBoolean("enabled")) {
            root.addView(ui.label("Subscription"));
            LinearLayout sub = ui.card();
            sub.setPadding(ui.dp(18), ui.dp(4), ui.dp(18), ui.dp(4));
            sub.addView(ui.listRow(null, planText(billing), null,
                    ui.link("Manage", 0xff33ccff, v -> openWeb("/account"))));
            root.addView(sub, Ui.matchWidth());
        }

        root.addView(ui.label("Security"));
        LinearLayout security = ui.card();
        security.setPadding(ui.dp(18), ui.dp(4), ui.dp(18), ui.dp(4));
        // The link reads Cancel while the password form is open and toggles it either way.
        security.addView(ui.listRow(null, "Change password", "Signs out your other devices",
                ui.link(panel == Panel.PASSWORD ? "Cancel" : "Change", 0xff33ccff,
                        v -> togglePanel(Panel.PASSWORD))));
        if (panel == Panel.PASSWORD) security.addView(passwordForm(), Ui.matchWidth());
        security.addView(ui.divider());
        security.addView(ui.listRow(null, "Sign out everywhere", "Every phone and car browser on this account",
                ui.link("Sign out", 0xff33ccff, v -> signOutEverywhere())));
        root.addView(security, Ui.matchWidth());

        root.addView(ui.label("Help"));
        LinearLayout help = ui.card();
        help.setPadding(ui.dp(18), ui.dp(4), ui.dp(18), ui.dp(4));
        help.addView(ui.listRow(null, "Waze setup guide", "If Waze doesn't show on your car",
                ui.link("Open", 0xff33ccff, v -> show(Screen.SETUP))));
        help.addView(ui.divider());
        help.addView(ui.listRow(null, "Help", "Setup, the car, common problems",
                ui.link("Open", 0xff33ccff, v -> DocActivity.open(this, "/help"))));
        help.addView(ui.divider());
        // The clicked view is this link, passed on so sendReport can change its text.
        help.addView(ui.listRow(null, "Report a problem", "Sends the app's diagnostic log to support",
                ui.link("Send", 0xff33ccff, v -> sendReport((TextView) v))));
        help.addView(ui.divider());
        help.addView(ui.listRow(null, "Share diagnostic log", "Send it yourself, e.g. by email",
                ui.link("Share", 0xff33ccff, v -> shareLog())));
        root.addView(help, Ui.matchWidth());

        root.addView(ui.label("About"));
        LinearLayout about = ui.card();
        about.setPadding(ui.dp(18), ui.dp(4), ui.dp(18), ui.dp(4));
        about.addView(ui.listRow(null, "Version", AppState.versionName(this), null));
        about.addView(ui.divider());
        about.addView(ui.listRow(null, "Terms of service", null,
                ui.link("Open", 0xff33ccff, v -> DocActivity.open(this, "/terms"))));
        about.addView(ui.divider());
        about.addView(ui.listRow(null, "Privacy policy", null,
                ui.link("Open", 0xff33ccff, v -> DocActivity.open(this, "/privacy"))));
        root.addView(about, Ui.matchWidth());

        // The stream stops on the main thread first; logout then runs on the worker and home is
        // shown afterwards.
        root.addView(ui.button("Log out", 2, v -> {
            StreamService.stop(this);
            worker.execute(() -> { new ApiClient(this).logout(); main.post(() -> show(Screen.HOME)); });
        }), ui.gapTop(28));

        LinearLayout danger = ui.column();
        danger.setGravity(Gravity.CENTER_HORIZONTAL);
        danger.setPadding(0, ui.dp(18), 0, 0);
        // The same link opens and closes the delete form.
        danger.addView(centered(ui.link(panel == Panel.DELETE ? "Keep my account" : "Delete account",
                0xfff87171, v -> togglePanel(Panel.DELETE))));
        root.addView(danger, Ui.matchWidth());
        // The form is added below the danger link when open.
        if (panel == Panel.DELETE) root.addView(deleteForm(), ui.gapTop(12));
    }

    /**
     * Same as the sign-in toggle: flips showServer and redraws.
     */
    private void toggleServerAccount(View v) { showServer = !showServer; render(); }

    /**
     * Tapping the open panel closes it; tapping the other replaces it, so at most one form shows.
     */
    private void togglePanel(Panel which) {
        panel = panel == which ? Panel.NONE : which;
        render();
    }

    /** Fetches the account in the background and redraws if no form is open. */
    private void loadAccount() {
        // The redraw is skipped while a form is open, so typed passwords are not wiped by a
        // rebuild; the result is still kept for the next render. Failures leave the previous
        // account in place.
        worker.execute(() -> {
            try {
                JSONObject me = new ApiClient(this).me();
                main.post(() -> {
                    account = me;
                    if (screen == Screen.ACCOUNT && panel == Panel.NONE) render();
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * optString gives an empty string for a missing plan, which like any unknown value falls to
     * "Not active".
     */
    private static String planText(JSONObject billing) {
        return switch (billing.optString("plan")) {
            case "active" -> "Active";
            case "on_trial" -> "Trial (subscribed)";
            case "past_due" -> "Payment problem: update your card";
            case "trial" -> "Free trial";
            case "cancelled" -> "Cancelled, active until the period ends";
            case "trial-ended" -> "Free trial ended";
            default -> "Not active";
        };
    }

    /**
     * On success the PASSWORD panel is toggled, which closes it, because this form is drawn only
     * while that panel is open.
     */
    private View passwordForm() {
        LinearLayout form = ui.column();
        form.setPadding(0, 0, 0, ui.dp(14));
        EditText current = ui.field("Current password", Ui.passwordInput());
        EditText next = ui.field("New password (8+ characters)", Ui.passwordInput());
        form.addView(current, Ui.matchWidth());
        form.addView(next, ui.gapTop(10));
        TextView error = ui.text("", 14, 0xfff87171);
        error.setVisibility(View.GONE);
        form.addView(error, ui.gapTop(8));
        TextView save = ui.button("Change password", 0, null);
        // On failure the server's or network message appears and the button is enabled again; on
        // success the form disappears.
        save.setOnClickListener(v -> {
            save.setEnabled(false);
            String cur = current.getText().toString();
            String pw = next.getText().toString();
            worker.execute(() -> {
                try {
                    new ApiClient(this).changePassword(cur, pw);
                    main.post(() -> {
                        toast("Password changed. Your other devices were signed out.");
                        togglePanel(Panel.PASSWORD);
                    });
                } catch (Exception e) {
                    main.post(() -> {
                        error.setText(message(e));
                        error.setVisibility(View.VISIBLE);
                        save.setEnabled(true);
                    });
                }
            });
        });
        form.addView(save, ui.gapTop(10));
        return form;
    }

    private void signOutEverywhere() {
        // Confirmation first; only the positive button stops the stream and calls the server.
        new AlertDialog.Builder(this)
                .setTitle("Sign out everywhere?")
                .setMessage("This signs your account out of every phone and car browser, including this phone.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Sign out", (d, w) -> {
                    // The stream is stopped before the request and stays stopped even if the
                    // request fails.
                    StreamService.stop(this);
                    worker.execute(() -> {
                        try {
                            new ApiClient(this).logoutEverywhere();
                            main.post(() -> show(Screen.HOME));
                        } catch (Exception e) { main.post(() -> toast(message(e))); }
                    });
                }).show();
    }

    /** Inline form that asks for the password before deleting the account. */
    private View deleteForm() {
        // The warning text spells out that deletion does not cancel a subscription before the
        // password is asked.
        LinearLayout form = ui.card();
        form.addView(ui.heading("Delete your account"));
        TextView what = ui.body("This permanently deletes your account and everything stored for it. "
                + "It can't be undone.\n\n"
                + "If you have a subscription, deleting your account does not cancel it, and you'd "
                + "keep being charged. Cancel it first: Subscription, then Manage.");
        what.setPadding(0, ui.dp(6), 0, 0);
        form.addView(what);

        EditText pw = ui.field("Password", Ui.passwordInput());
        form.addView(pw, ui.gapTop(14));
        TextView error = ui.text("", 14, 0xfff87171);
        error.setVisibility(View.GONE);
        form.addView(error, ui.gapTop(8));
        TextView delete = ui.button("Delete my account", 2, null);
        delete.setOnClickListener(v -> {
            delete.setEnabled(false);
            String p = pw.getText().toString();
            worker.execute(() -> {
                try {
                    new ApiClient(this).deleteAccount(p);
                    // The stream is stopped only once the account is gone, as stopping it redraws
                    // the screen and would drop this form and its error line.
                    main.post(() -> {
                        StreamService.stop(this);
                        toast("Your account was deleted.");
                        show(Screen.HOME);
                    });
                } catch (Exception e) {
                    main.post(() -> {
                        error.setText(message(e));
                        error.setVisibility(View.VISIBLE);
                        delete.setEnabled(true);
                    });
                }
            });
        });
        form.addView(delete, ui.gapTop(10));
        return form;
    }

    /**
     * The report is one header line with the device model and Android release, a blank line, then
     * the log tail; after success the button stays disabled and reads Sent.
     */
    private void sendReport(TextView button) {
        button.setEnabled(false);
        button.setText("Sending…");
        worker.execute(() -> {
            try {
                // The newest part of the diagnostic log.
                new ApiClient(this).report("report", "Problem report (" + Build.MODEL + ", Android "
                        + Build.VERSION.RELEASE + ")\n\n" + AppState.logTail(400_000));
                main.post(() -> { button.setText("Sent"); toast("Thanks. The report was sent to support."); });
            } catch (Exception e) {
                // On failure the button is restored so the user can retry.
                main.post(() -> { button.setEnabled(true); button.setText("Send");
                    toast(message(e)); });
            }
        });
    }

    /**
     * Back arrow and title; the arrow always returns home.
     */
    private View backHeader(String title) {
        LinearLayout bar = ui.row();
        TextView back = ui.link("←", 0xfff1f5f9, v -> show(Screen.HOME));
        back.setTextSize(22);
        back.setContentDescription("Back");
        bar.addView(back);
        TextView heading = ui.title(title);
        heading.setPadding(ui.dp(4), 0, 0, 0);
        bar.addView(heading);
        return bar;
    }

    // --- Start / stop ---

    private void startWaze(TextView button) {
        // Without location access it only asks for it; the user taps Start again after granting,
        // and the result handler redraws.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestLocation();
            return;
        }
        // Disabled during the request, so a second tap cannot start two sessions.
        button.setEnabled(false);
        button.setText("Starting…");
        worker.execute(() -> {
            try {
                // The server session is created first, and the service is started on the main
                // thread only after that succeeds.
                new ApiClient(this).startSession();
                main.post(() -> StreamService.start(this));
            } catch (Exception e) {
                // On failure the reason is logged, the redraw restores the button, and the same
                // reason is shown in a toast.
                String why = message(e);
                AppState.log("Could not start: " + why);
                main.post(() -> {
                    render();
                    toast(why);
                });
            }
        });
    }

    private void requestLocation() {
        requestPermissions(new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, REQ_LOCATION);
    }

    /**
     * Other request codes, such as the notification request, are ignored here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The checklist reads the permission itself, so just redraw.
        if (requestCode == REQ_LOCATION) render();
    }

    // --- Waze package ---

    private boolean isInstalled(String packageName) {
        // getPackageInfo throws NameNotFoundException when the package is not found, which maps to
        // false.
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException notInstalled) {
            return false;
        }
    }

    /**
     * Without a launch intent for Waze, the store page opens instead.
     */
    private void openWaze() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(WAZE);
        if (launch == null) openStore(WAZE);
        else startActivity(launch);
    }

    /**
     * The market scheme is tried first; if no app handles it, the web store page opens instead.
     */
    private void openStore(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (Exception noStore) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    // --- Other actions ---

    private void openWeb(String path) {
        // The path is appended to the stored server address as is, so "/account" opens the account
        // page there; with no browser a toast shows the full address.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppState.serverUrl(this) + path)));
        } catch (Exception noBrowser) {
            toast("No browser found to open " + AppState.serverUrl(this) + path);
        }
    }

    /** Hands the diagnostic log to another app (mail, files, a chat). */
    private void shareLog() {
        // Plain text in the message body with the version in the subject; the chooser lets the
        // user pick any sending app.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, "WeldeTec diagnostic log (" + AppState.versionName(this) + ")");
        send.putExtra(Intent.EXTRA_TEXT, AppState.logTail(200_000));
        startActivity(Intent.createChooser(send, "Share diagnostic log"));
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * Turns any failure into one plain line. Server errors carry their own sentence and are shown
     * as they are; network failures get a fixed sentence; anything else shows its class name.
     */
    private static String message(Exception e) {
        // Order matters: the timeout, unknown-host and SSL exceptions all extend IOException, so
        // they must be tested before the general IOException case.
        if (e instanceof ApiClient.ApiException) return e.getMessage();
        if (e instanceof SocketTimeoutException)
            return "The server didn't respond in time. Check your connection and try again.";
        if (e instanceof UnknownHostException)
            return "Can't reach the server. Check your internet connection.";
        if (e instanceof SSLException)
            return "Secure connection to the server failed. Please try again.";
        if (e instanceof IOException)
            return "Network problem reaching the server. Please try again.";
        // Example: a JSONException is not an IOException, so it becomes "Something went wrong
        // (JSONException)."
        return "Something went wrong (" + e.getClass().getSimpleName() + ").";
    }
}
