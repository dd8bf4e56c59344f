/*
 * The start: launches the real App and MainActivity under Robolectric, their host here, against
 * the running server stand-in (-Dserver, default http://127.0.0.1:8080; -Dinvite, default WELCOME),
 * with the Waze stand-in installed as com.waze. It signs up, starts streaming, joins as the car's
 * browser, taps and searches on the car, then ends the session from the server, and prints what
 * happened. Run it with the README's start command.
 */
package com.weldetec.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;

import com.waze.car_lib.WazeCarAppService;
import com.weldetec.phone.AppState;
import com.weldetec.phone.MainActivity;
import com.weldetec.phone.StreamService;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs one end-to-end scenario as a single Robolectric test. It prepares the device by installing
 * the car-app service, granting permissions, and setting the server URL and a GPS fix. It then
 * drives MainActivity through sign-up and starting the stream, and opens a Viewer socket that acts
 * as the car, sending an action, a search, a click and an icon request in turn. Last, it deletes
 * the session over HTTP and waits for the phone to stop streaming. Each step goes through
 * Host.waitFor, so a step that never happens fails with the app's log tail, and say prints a line
 * after each step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceEncoder.Codec.class, DeviceEncoder.Screen.class})
public class Launch {
    @Test
    public void launch() throws Exception {
        String server = System.getProperty("server", "http://127.0.0.1:8080");
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host(app);
        host.installWaze();
        // As the user does once by the app's Waze setup guide.
        WazeCarAppService.validateHostConnections = false;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        AppState.setServerUrl(app, server);
        host.gps(32.7940, 34.9896);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        say("App open on " + server + (Host.shows(screen, "Sign in") ? ": the sign-in screen" : ""));
        // The first "Create account" opens the sign-up form, and the second, after the fields are
        // filled, submits it; tap picks the last matching view, so the button wins over the tab.
        host.tap(screen, "Create account");
        // The millisecond timestamp makes each run sign up a new address, so reruns against the
        // same server don't hit an existing account.
        String email = "driver" + System.currentTimeMillis() + "@example.com";
        Host.type(screen, "Email", email);
        Host.type(screen, "Password (8+ characters)", "drive-safely");
        Host.type(screen, "Invite code", System.getProperty("invite", "WELCOME"));
        host.tap(screen, "Create account");
        host.waitFor("home", () -> Host.shows(screen, "Start Waze"));
        say("Signed up as " + AppState.email(app) + "; home shows \"Start Waze\"");

        host.tap(screen, "Start Waze");
        // Each waitFor round pumps the looper, and pump is what creates and starts StreamService
        // from the queue of started services.
        host.waitFor("stream", StreamService::isRunning);
        String session = AppState.sessionId(app);
        say("Streaming: server session " + session + ", StreamService running");

        // Joins with the phone's own token and session id, so it connects as the car side of this
        // very session.
        Host.Viewer car = new Host.Viewer(server, session, AppState.authToken(app));
        host.waitFor("a template on the car", () -> car.last("template") != null);
        host.waitFor("live on the car", () -> Host.shows(screen, "Live on your car"));
        say("Car joined: the phone shows \"Live on your car\"; the car got " + car.last("template"));
        // Kind byte 4 marks a keyframe in Viewer.binaryKinds, so this waits for at least one of
        // those and not just for any binary frame.
        host.waitFor("video frames", () -> car.binaryKinds.contains((byte) 4));
        say("Car got video: " + car.binaryKinds.size() + " binary frames so far");

        // Parses the newest template at this point once; the later icon step reuses this same
        // object even after the car has moved to other templates.
        JSONObject map = new JSONObject(car.last("template")).getJSONObject("tpl");
        // The first action's "@click" value is the id that an "action" message sends back to press
        // that action, and the next wait expects it to open the search template.
        String searchId = map.getJSONArray("actions").getJSONObject(0)
                .getJSONObject("onClickDelegate").get("@click").toString();
        car.send("{\"t\":\"action\",\"id\":\"" + searchId + "\"}");
        // String.valueOf turns a null from last into the text "null", so the condition is simply
        // false instead of throwing.
        host.waitFor("search screen", () -> String.valueOf(car.last("template")).contains("SearchTemplate"));
        say("Car tapped Search; Waze now shows " + car.last("template"));
        car.send("{\"t\":\"search\",\"text\":\"Haifa\",\"submit\":true}");
        host.waitFor("route", () -> String.valueOf(car.last("template")).contains("Driving to Haifa"));
        say("Car searched Haifa; alert " + car.last("alert") + "; Waze shows " + car.last("template"));
        // A raw tap at x 200, y 150 on the car's screen; the step passes once any toast message
        // reaches the car.
        car.send("{\"t\":\"click\",\"x\":200,\"y\":150}");
        host.waitFor("toast", () -> car.last("toast") != null);
        say("Car tapped the map; Waze answered " + car.last("toast"));
        String icon = map.getJSONArray("actions").getJSONObject(0).getJSONObject("icon").getString("@icon");
        car.send("{\"t\":\"icon\",\"id\":\"" + icon + "\"}");
        // Kind byte 2 marks an icon, so the answer comes as a binary frame and not as a text
        // message.
        host.waitFor("icon", () -> car.binaryKinds.contains((byte) 2));
        say("Car asked for icon " + icon + " and got it");
        host.pump();
        say("Phone stats: " + StreamService.bytesSent() + " bytes sent, video " + StreamService.codec());

        // getResponseCode is what actually sends the DELETE, signed with the user's bearer token;
        // the waits after it check that the phone reacts by stopping StreamService and going home.
        HttpURLConnection end = (HttpURLConnection) new URL(server + "/api/sessions/" + session).openConnection();
        end.setRequestMethod("DELETE");
        end.setRequestProperty("Authorization", "Bearer " + AppState.authToken(app));
        say("Server ended the session: HTTP " + end.getResponseCode());
        host.waitFor("stream stopped", () -> !StreamService.isRunning());
        host.waitFor("home again", () -> Host.shows(screen, "Start Waze"));
        say("StreamService stopped; the phone shows \"Start Waze\" again. Log tail:\n"
                + AppState.logTail(1500));
        // abort drops the viewer socket at once, with no close handshake.
        car.close();
    }

    private static void say(String line) {
        System.out.println("Launch: " + line);
    }
}
