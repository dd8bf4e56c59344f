/*
 * Drives the phone app's account screens under Robolectric, using the host, screen, activity, app
 * and server fields from AppTestBase. Each test taps and types as a user would and then waits for
 * visible text. The tests cover sign-up checks and sign-in, the biometric lock, the home checklist
 * and setup guide for the car-app service, and the in-app update. They also cover password change,
 * sign-out and deletion, the documents served by the server, and reports, including a crash that
 * is saved and sent on the next start.
 */
package com.weldetec.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.webkit.WebView;

import com.waze.car_lib.WazeCarAppService;
import com.weldetec.host.Host;

import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.util.ReflectionHelpers;

public class AccountJobsTest extends AppTestBase {

    @Test
    public void signUpNeedsEveryFieldThenSignInWorks() {
        open();
        // The first tap opens the sign-up form and the second submits it with no invite code, so
        // the missing-field message must appear before any account exists.
        host.tap(screen, "Create account");
        Host.type(screen, "Email", "new@example.com");
        Host.type(screen, "Password (8+ characters)", "password1");
        host.tap(screen, "Create account");
        waitShows("Email, password and invite code are needed.");
        Host.type(screen, "Invite code", "INVITE");
        host.tap(screen, "Create account");
        waitShows("Start Waze");

        // Clearing the stored login and reopening leads to the sign-in form, where a wrong
        // password must be refused before the right one signs in.
        AppState.clearLogin(app);
        open();
        Host.type(screen, "Email", "new@example.com");
        Host.type(screen, "Password", "wrong-one");
        host.tap(screen, "Sign in");
        waitShows("Wrong email or password.");
        Host.type(screen, "Password", "password1");
        host.tap(screen, "Sign in");
        waitShows("Start Waze");
        assertEquals("new@example.com", AppState.email(app));
    }

    @Test
    public void biometricLockGuardsAStoredLogin() {
        signUp();
        // Marks the app locked and makes the biometric shadow report that weak biometrics or the
        // device credential can authenticate, so a stored login opens on the unlock screen instead
        // of home.
        AppState.setUnlocked(false);
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_WEAK
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        open();
        waitShows("Welcome back");
        assertTrue(Host.shows(screen, "Unlock"));
        assertTrue(!Host.shows(screen, "Start Waze"));
        host.tap(screen, "Sign in with password instead");
        waitShows("Sign in");
        // Choosing password sign-in drops the stored token, so that login can't be reused without
        // credentials.
        assertNull(AppState.authToken(app));
    }

    @Test
    public void homeChecklistFollowsWazeAndLocation() {
        signUp();
        waitShows("Waze is installed");
        host.tap(screen, "Install");
        // With the app not yet installed, Install opens its store page, and Allow asks for a
        // permission with request code 2.
        assertEquals("market://details?id=com.waze",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        host.tap(screen, "Allow");
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        // With host validation on, the installed service rejects the app and home reports it as
        // not set up; with it off, the next open shows it as set up and AppState remembers that.
        WazeCarAppService.validateHostConnections = true;
        host.installWaze();
        open();
        waitShows("Waze isn't set up yet");
        WazeCarAppService.validateHostConnections = false;
        open();
        waitShows("Waze is set up for WeldeTec");
        assertTrue(AppState.wazeVerified(app));
    }

    @Test
    public void setupGuideShowsCopiesAndOpensWaze() {
        WazeCarAppService.validateHostConnections = true;
        host.installWaze();
        signUp();
        waitShows("Waze isn't set up yet");
        host.tap(screen, "Set up");
        // The guide must show all three strings the user enters, and Copy puts the last of them on
        // the clipboard.
        assertTrue(Host.shows(screen, "2##2") && Host.shows(screen, "##@config")
                && Host.shows(screen, "CAR_LIB_VALIDATE_HOST_CONNECTIONS"));
        host.tap(screen, "Copy");
        assertEquals("CAR_LIB_VALIDATE_HOST_CONNECTIONS", app.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(Host.shows(screen, "Copied"));
        host.tap(screen, "Open Waze");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.waze", store.getData().toString());
        host.tap(screen, "Done");
        assertTrue(Host.shows(screen, "Start Waze"));
    }

    @Test
    public void updateDownloadsAndCommitsOrShowsWhyItFailed() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        signUp();
        // The server offers a newer version, so home shows its notice right after sign-up.
        waitShows("WeldeTec 1.1 is ready to install. Faster start.");
        Path apk = server.apk;
        // Pointing the server at a missing file makes the download get a 404; finally puts the
        // real path back for the retry and for later tests.
        server.apk = Path.of("target/no-such.apk");
        try {
            host.tap(screen, "Update now");
            waitShows("Update failed: download failed (HTTP 404)");
        } finally {
            server.apk = apk;
        }
        host.tap(screen, "Try again");
        // INSTALLING is set just before commit, so by then exactly the session made by this
        // download exists.
        host.waitFor("installer", () -> Updater.state() == Updater.State.INSTALLING);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        int id = installer.getAllSessions().get(0).getSessionId();
        // Marking that session as succeeded makes the shadow installer send the PendingIntent's
        // broadcast, which the check finds by its action.
        shadowOf(installer).setSessionSucceeds(id);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.weldetec.phone.UPDATE_INSTALLED".equals(i.getAction())));
    }

    @Test
    public void accountScreenPasswordSignOutAndDelete() {
        String email = signUp();
        openAccount();
        waitShows("Not active");
        host.tap(screen, "Change");
        Host.type(screen, "Current password", "not-it");
        Host.type(screen, "New password (8+ characters)", "password2");
        host.tap(screen, "Change password");
        waitShows("The current password is wrong.");
        Host.type(screen, "Current password", "password1");
        host.tap(screen, "Change password");
        // A right current password closes the form, so the test waits for its field to disappear
        // rather than for a message.
        host.waitFor("form closed", () -> !Host.shows(screen, "Current password"));

        host.tap(screen, "Sign out");
        // Sign-out first asks for confirmation in an alert dialog; pressing its positive button is
        // what clears the token.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitShows("Sign in");
        assertNull(AppState.authToken(app));

        host.tap(screen, "Sign in");
        Host.type(screen, "Email", email);
        Host.type(screen, "Password", "password2");
        host.tap(screen, "Sign in");
        waitShows("Start Waze");
        openAccount();
        host.tap(screen, "Delete account");
        Host.type(screen, "Password", "password2");
        host.tap(screen, "Delete my account");
        waitShows("Sign in");
        Host.type(screen, "Email", email);
        Host.type(screen, "Password", "password2");
        host.tap(screen, "Sign in");
        // The same credentials are refused after deletion, showing the account is gone and not
        // just signed out.
        waitShows("Wrong email or password.");
    }

    @Test
    public void docsOpenFromTheServer() {
        open();
        host.tap(screen, "Privacy");
        Intent doc = shadowOf(activity).getNextStartedActivity();
        DocActivity page = Robolectric.buildActivity(DocActivity.class, doc).setup().get();
        assertTrue(Host.shows(page.getWindow().getDecorView(), "Privacy policy"));
        WebView web = findWeb(page.getWindow().getDecorView());
        // Checked by prefix, so anything after the path in the loaded URL is allowed.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://127.0.0.1:" + server.port() + "/privacy"));
        // An unknown page falls back to the terms.
        DocActivity other = Robolectric.buildActivity(DocActivity.class,
                new Intent(app, DocActivity.class).putExtra("path", "/elsewhere")).setup().get();
        assertTrue(shadowOf(findWeb(other.getWindow().getDecorView())).getLastLoadedUrl().contains("/terms"));
    }

    @Test
    public void reportShareAndCrashOnNextStart() throws Exception {
        signUp();
        openAccount();
        waitShows("Not active");
        // The report count is taken first, so the new reports are found by index whatever the
        // server already holds.
        int before = server.reports.size();
        host.tap(screen, "Send");
        waitShows("Sent");
        assertEquals("report", server.reports.get(before).getString("kind"));
        assertTrue(server.reports.get(before).getString("text").contains("App started"));
        host.tap(screen, "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("App started"));

        // Saves a crash as the app's crash handling would, then starts a fresh App on the same
        // base context as the next launch; that launch must upload the crash as a second report
        // and clear it.
        AppState.saveCrash(app, Thread.currentThread(), new IllegalStateException("boom"));
        assertNotNull(AppState.pendingCrash(app));
        App next = new App();
        // attachBaseContext is protected, so it is called by reflection to give the new App a
        // context before onCreate.
        ReflectionHelpers.callInstanceMethod(next, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
        next.onCreate();
        host.waitFor("crash report", () -> server.reports.size() == before + 2);
        assertEquals("crash", server.reports.get(before + 1).getString("kind"));
        assertTrue(server.reports.get(before + 1).getString("text").contains("boom"));
        assertNull(AppState.pendingCrash(app));
    }

    /** Taps the avatar, as the user reaches the account screen. */
    private void openAccount() {
        ArrayList<View> avatar = new ArrayList<>();
        // The avatar is found by its content description, since Host.find matches only text and
        // hints.
        screen.findViewsWithText(avatar, "Account", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        avatar.get(0).performClick();
    }

    /**
     * Depth-first search that returns the first WebView in the tree, or null if there is none.
     */
    private static WebView findWeb(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWeb(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
