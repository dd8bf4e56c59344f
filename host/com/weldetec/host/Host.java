/*
 * The host's part, written for this project: under Robolectric, Android's own work that the app
 * relies on. It installs the Waze stand-in as com.waze, runs the services that the app starts or
 * stops, gives the screens their looper time, and finds and taps views as a user does. Viewer is a
 * car browser on the server stand-in's relay.
 */
package com.weldetec.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.waze.car_lib.WazeCarAppService;
import com.weldetec.phone.StreamService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public final class Host {
    public static final ComponentName WAZE =
            new ComponentName("com.waze", "com.waze.car_lib.WazeCarAppService");

    private final Application app;
    private ServiceController<StreamService> stream;
    private int startId;

    public Host(Application app) {
        this.app = app;
        DeviceKeyStore.install();
    }

    /** Installs the Waze stand-in as com.waze with its car-app service. */
    public void installWaze() {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = WAZE.getPackageName();
        ServiceInfo si = new ServiceInfo();
        si.name = WAZE.getClassName();
        si.packageName = WAZE.getPackageName();
        si.applicationInfo = ai;
        PackageInfo pi = new PackageInfo();
        pi.packageName = WAZE.getPackageName();
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).addOrUpdateService(si);
        shadowOf(app.getPackageManager()).addIntentFilterForService(WAZE,
                new IntentFilter("androidx.car.app.CarAppService"));
        Intent bind = new Intent("androidx.car.app.CarAppService").setComponent(WAZE);
        shadowOf(app).setComponentNameAndServiceForBindService(WAZE,
                Robolectric.setupService(WazeCarAppService.class).onBind(bind));
    }

    /** The device's GPS: a fix at this place, now. */
    public void gps(double lat, double lng) {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** Runs what the main looper has due, and starts and stops StreamService as asked. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!StreamService.class.getName().equals(i.getComponent().getClassName())) continue;
            if (stream == null) stream = Robolectric.buildService(StreamService.class, i).create();
            stream.withIntent(i).startCommand(0, ++startId);
        }
        if (stream != null && shadowOf(stream.get()).isStoppedBySelf()) {
            stream.destroy();
            stream = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds; fails after 20 s. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting: " + what + "\n" + com.weldetec.phone.AppState.logTail(3000) + "\ntoast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Text views showing this text (or hint), in screen order. */
    public static List<TextView> find(View root, String text) {
        List<TextView> out = new ArrayList<>();
        if (root instanceof TextView && root.isShown()) {
            TextView t = (TextView) root;
            if (text.equals(t.getText().toString())
                    || (t.getHint() != null && text.equals(t.getHint().toString()))) out.add(t);
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(find(g.getChildAt(i), text));
        }
        return out;
    }

    /** Whether any view shows text containing this. */
    public static boolean shows(View root, String text) {
        if (root instanceof TextView && root.isShown()
                && ((TextView) root).getText().toString().contains(text)) return true;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) if (shows(g.getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Taps the last view showing this text (a button comes after a tab of the same name). */
    public void tap(View root, String text) {
        List<TextView> views = find(root, text);
        if (views.isEmpty()) throw new AssertionError("nothing shows \"" + text + "\"");
        views.get(views.size() - 1).performClick();
        pump();
    }

    /** Types into the field with this hint. */
    public static void type(View root, String hint, String value) {
        find(root, hint).get(0).setText(value);
    }

    /** A car browser on the relay: what the phone sends comes in here, and it sends input back. */
    public static final class Viewer implements WebSocket.Listener {
        public final List<String> texts = new CopyOnWriteArrayList<>();
        /** The kind byte of each binary frame: 2 icon, 4 keyframe, 5 other video. */
        public final List<Byte> binaryKinds = new CopyOnWriteArrayList<>();
        private boolean midFrame;
        private final StringBuilder partial = new StringBuilder();
        private final WebSocket socket;

        public Viewer(String serverUrl, String session, String token) {
            socket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .header("Authorization", "Bearer " + token)
                    .buildAsync(URI.create(serverUrl.replaceFirst("^http", "ws") + "/viewer?session=" + session), this)
                    .join();
        }

        /** The newest text message of this type ("template", "toast", ...), or null. */
        public String last(String type) {
            for (int i = texts.size() - 1; i >= 0; i--)
                if (texts.get(i).startsWith("{\"t\":\"" + type + "\"")) return texts.get(i);
            return null;
        }

        public void send(String json) {
            socket.sendText(json, true).join();
        }

        public void close() {
            socket.abort();
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            partial.append(data);
            if (last) {
                texts.add(partial.toString());
                partial.setLength(0);
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
            if (!midFrame && data.hasRemaining()) binaryKinds.add(data.get(0));
            midFrame = !last;
            ws.request(1);
            return null;
        }
    }
}
