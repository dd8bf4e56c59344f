/*
 * Starts every Robolectric app test with a fresh, signed-out app that talks to one in-process
 * server on a free port, and stops any stream afterwards so the next test starts idle. The helpers
 * build on one another: open shows the main screen, signUp fills its form, and startStreaming
 * grants location, installs Waze, signs up, taps Start Waze and joins as the car viewer. The
 * fields hold the current screen and controller, so each helper acts on whatever the last open
 * left in place.
 */
package com.weldetec.phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;

import com.waze.car_lib.WazeCarAppService;
import com.weldetec.host.DeviceEncoder;
import com.weldetec.host.Host;
import com.weldetec.server.Server;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The app as its users meet it: Robolectric as host, the server stand-in on a free port. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceEncoder.Codec.class, DeviceEncoder.Screen.class})
public abstract class AppTestBase {
    // Static and created only while null, so later tests reuse the same server, its port and the
    // accounts already made on it.
    static Server server;
    Application app;
    Host host;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    View screen;

    @Before
    public void startApp() throws Exception {
        // Port 0 asks for any free port; server.port() then reports the one chosen.
        if (server == null) server = new Server(0, "INVITE", Path.of("target/resources.ap_"));
        app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        AppState.clearLogin(app);
        AppState.setServerUrl(app, "http://127.0.0.1:" + server.port());
        // Turns off the car library's check of which hosts may connect, before any test starts the
        // app.
        WazeCarAppService.validateHostConnections = false;
    }

    @After
    public void stopApp() {
        // Stopping is asynchronous, so the wait keeps a still-running stream from leaking into the
        // next test.
        if (StreamService.isRunning()) {
            StreamService.stop(app);
            host.waitFor("stream stopped", () -> !StreamService.isRunning());
        }
        close();
    }

    /** Closes the screen as the user leaving it does, which removes its listeners. */
    void close() {
        // Steps the activity through pause, stop and destroy in the order a real exit does.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
        activity = null;
    }

    void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    MainActivity open() {
        // Any earlier screen is closed first, so only one activity's listeners are live at a time.
        close();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The decor view is the root that Host.find, tap and type search for labels.
        screen = activity.getWindow().getDecorView();
        return activity;
    }

    /** Creates an account through the sign-in screen and waits for home. */
    String signUp() {
        // nanoTime makes each email unique, so repeated sign-ups on the shared server never meet
        // an existing account.
        String email = "u" + System.nanoTime() + "@example.com";
        if (activity == null) open();
        // The same label is tapped before and after the fields are filled.
        host.tap(screen, "Create account");
        Host.type(screen, "Email", email);
        Host.type(screen, "Password (8+ characters)", "password1");
        Host.type(screen, "Invite code", "INVITE");
        host.tap(screen, "Create account");
        waitShows("Start Waze");
        return email;
    }

    void waitShows(String text) {
        host.waitFor("\"" + text + "\" on screen", () -> !Host.find(screen, text).isEmpty());
    }

    /** Signs up, installs Waze, starts streaming and joins as the car; returns the car. */
    Host.Viewer startStreaming() {
        grantLocation();
        host.installWaze();
        signUp();
        host.tap(screen, "Start Waze");
        host.waitFor("stream", StreamService::isRunning);
        // The car joins with the session id and token the app stored while starting the stream.
        Host.Viewer car = new Host.Viewer("http://127.0.0.1:" + server.port(), AppState.sessionId(app),
                AppState.authToken(app));
        // Waiting for the first template lets callers read car.last("template") at once.
        host.waitFor("car gets a template", () -> car.last("template") != null);
        return car;
    }
}
