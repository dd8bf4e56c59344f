/*
 * Runs whole streaming journeys through the real screen, the service and the in-process server.
 * Each test starts with startStreaming and then checks the server's session record, the screen,
 * what the car viewer receives, or the notifications posted. The tests cover a clean start and
 * stop, car input forwarded into Waze, a server-ended session, notices for a lost car, for driving
 * abroad and for no car, and resuming a session stored while no stream runs.
 */
package com.weldetec.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;

import com.weldetec.host.Host;
import com.weldetec.server.Server;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class StreamJobsTest extends AppTestBase {

    @Test
    public void startSendsTemplateAndVideoThenStopEndsTheSession() {
        Host.Viewer car = startStreaming();
        Server.Session session = server.sessions.get(AppState.sessionId(app));
        // Both the first keyframe and a template must have reached the server before the screen is
        // checked.
        host.waitFor("video at the server", () -> session.keyframes > 0 && session.template != null);
        assertTrue(session.size.contains("\"w\":1280"));
        waitShows("Live on your car");
        waitShows("H.264");
        // The stats line must show elapsed time such as 1:05 and data such as 2.3 MB.
        assertTrue(matches(screen, "\\d+:\\d\\d") && matches(screen, "\\d+\\.\\d MB"));
        assertTrue(StreamService.bytesSent() > 0);
        // The car must also have received a binary message of kind 4.
        assertTrue(car.binaryKinds.contains((byte) 4));

        host.tap(screen, "Stop");
        host.waitFor("stopped", () -> !StreamService.isRunning());
        // Stopping from the screen deletes the server's session and clears the stored session id.
        host.waitFor("session deleted", () -> !server.sessions.containsKey(session.id));
        waitShows("Start Waze");
        assertNull(AppState.sessionId(app));
    }

    @Test
    public void carInputReachesWazeAndServerEndStopsTheStream() throws Exception {
        Host.Viewer car = startStreaming();
        // The first action's onClickDelegate carries the "@click" handle that stands for the
        // search button.
        JSONObject map = new JSONObject(car.last("template")).getJSONObject("tpl");
        String search = map.getJSONArray("actions").getJSONObject(0)
                .getJSONObject("onClickDelegate").get("@click").toString();
        // Sending that handle back as an action id presses the button inside Waze.
        car.send("{\"t\":\"action\",\"id\":\"" + search + "\"}");
        host.waitFor("search screen", () -> car.last("template").contains("SearchTemplate"));
        car.send("{\"t\":\"search\",\"text\":\"Eilat\",\"submit\":true}");
        host.waitFor("route", () -> car.last("template").contains("Driving to Eilat"));
        // The alert id comes from the car's last alert message; cancelling it drops the route.
        int id = new JSONObject(car.last("alert")).getJSONObject("alert").getInt("id");
        car.send("{\"t\":\"alertCancel\",\"id\":" + id + "}");
        host.waitFor("route cancelled", () -> car.last("template").contains("No destination"));
        car.send("{\"t\":\"click\",\"x\":10,\"y\":20}");
        // A click at x=10, y=20 must come back as a toast mentioning "10,20".
        host.waitFor("toast", () -> String.valueOf(car.last("toast")).contains("10,20"));

        // Ending the session from the server side stops the stream, clears the session id and logs
        // it.
        server.endSession(AppState.sessionId(app));
        host.waitFor("stopped", () -> !StreamService.isRunning());
        assertNull(AppState.sessionId(app));
        assertTrue(AppState.logTail(2000).contains("Stream: session ended."));
    }

    @Test
    public void streamNoticesForCarGoneAbroadNoCarAndResume() throws Exception {
        Host.Viewer car = startStreaming();
        NotificationManager notes = app.getSystemService(NotificationManager.class);
        car.close();
        host.waitFor("car gone", () -> !StreamService.isCarConnected());
        // Advancing the main looper two minutes lets the delayed disconnect notice, id 5, be
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("Your car disconnected", shadowOf(notes).getNotification(5)
                .extras.getString("android.title"));

        // A second viewer joins the same session with the same id and token.
        Host.Viewer again = new Host.Viewer("http://127.0.0.1:" + server.port(), AppState.sessionId(app),
                AppState.authToken(app));
        // "outside" posts notice 4 with the Israel-only text; "nocar" then replaces notice 4 with
        // a new title.
        again.send("{\"t\":\"outside\"}");
        host.waitFor("abroad", () -> shadowOf(notes).getNotification(4) != null);
        assertEquals("WeldeTec works only in Israel.",
                shadowOf(notes).getNotification(4).extras.getString("android.text"));
        again.send("{\"t\":\"nocar\"}");
        host.waitFor("no car", () -> "WeldeTec stopped to save battery".equals(
                shadowOf(notes).getNotification(4).extras.getString("android.title")));

        // A session stored while no stream runs, as after the process died mid-stream: opening
        // the app carries it on.
        close();
        StreamService.stop(app);
        host.waitFor("stopped", () -> !StreamService.isRunning());
        // The service is stopped and a new session is started through the API only, so nothing
        // streams until open.
        new ApiClient(app).startSession();
        open();
        host.waitFor("resumed", StreamService::isRunning);
        assertTrue(AppState.logTail(2000).contains("… resumed"));
    }

    /** Whether a text on screen matches, as the stats line's time and data do. */
    private static boolean matches(android.view.View v, String regex) {
        // String.matches needs the whole text to match, so "12:05 · 3.4 MB" in one view would not
        // pass either pattern.
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().matches(regex))
            return true;
        // Searches children depth first and stops at the first match.
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (matches(((android.view.ViewGroup) v).getChildAt(i), regex)) return true;
        return false;
    }
}
