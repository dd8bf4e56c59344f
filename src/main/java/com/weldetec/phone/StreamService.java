/*
 * Runs one streaming session as a foreground service and bridges three parties: the WazeSession
 * that renders and encodes the map, the RelayClient websocket to the server, and the activity,
 * which polls static state and registers repaint listeners. onStartCommand builds both objects and
 * wires them together: encoded frames and templates flow from the session to the relay, and server
 * messages flow back into handleServerMessage, which drives input, keyframes and the viewer count.
 * The viewer count decides whether video is sent, whether GPS is kept active and whether a
 * disconnect reminder is scheduled. The static fields (running, current, carConnected, startedAt)
 * are set only after a successful start and cleared first in onDestroy, so the status getters see
 * a consistent stopped state.
 */
package com.weldetec.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.weldetec.phone.waze.WazeSession;
import com.weldetec.phone.web.RelayClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Foreground service: runs one session.
 * It creates the Waze session, streams video to the server, handles commands from the
 * server, and sends the phone GPS location.
 *
 * "Car connected" means the server reports at least one viewer.
 */
public final class StreamService extends Service {

    /**
     * One low-importance channel shared by every notification this service posts; onStartCommand
     * creates it before the first notification is built.
     */
    private static final String CHANNEL = "stream";
    /**
     * Separate ids so each notification replaces or cancels only its own kind; the two stop
     * notices share ABROAD_NOTIF_ID, so the newer one replaces the older.
     */
    private static final int NOTIF_ID = 2;
    private static final int RESUME_NOTIF_ID = 3;
    private static final int ABROAD_NOTIF_ID = 4;
    private static final int CAR_GONE_NOTIF_ID = 5;
    private static final String ACTION_STOP = "com.weldetec.phone.STOP_STREAM";
    /** Intent extra for an explicit resume. */
    private static final String EXTRA_RESUME = "resume";
    /** First location report, shortly after the stream starts. */
    private static final long FIRST_LOCATION_CHECK_MS = 60_000;
    /** Later location reports. */
    private static final long LOCATION_CHECK_MS = 5 * 60_000;
    /** How long the car may be gone before the user is reminded that WeldeTec still runs. */
    private static final long CAR_GONE_NOTIFY_MS = 2 * 60_000;

    /** Number of viewers the server last reported. */
    private volatile int viewers;

    /** Null while stopped. */
    private static volatile StreamService current;

    /**
     * Guards onStartCommand against a second build; true only between a successful start and
     * onDestroy.
     */
    private static volatile boolean running;

    /**
     * Whether a car viewer is connected. Written from server messages, read by the user
     * interface.
     */
    private static volatile boolean carConnected;

    /** SystemClock.elapsedRealtime() at start. */
    private static volatile long startedAt;

    /** Fired when the activity needs to repaint (car connected/gone, started/stopped). */
    private static final List<Runnable> STATE_LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Main-looper handler: the location timer, the car-gone reminder, the setup-hint check and the
     * repaint callbacks all run on the main thread, so they do not race with each other.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks in onDestroy can cancel the
     * self-rescheduling chain started by sendLocation.
     */
    private final Runnable locationCheck = this::sendLocation;
    /** Runs when the car has been gone for CAR_GONE_NOTIFY_MS. */
    private final Runnable carGone = this::notifyCarGone;

    /**
     * Captured at start so onDestroy can end this session on the server even after AppState
     * changes.
     */
    private String sessionId;
    private WazeSession session;
    private RelayClient relay;

    /** True once a car has connected during this service run; only then is the disconnect reminder shown. */
    private boolean carSeen;

    /** Set once the setup hint is sent, so it is sent only once. */
    private boolean setupHintSent;

    /** When true, onDestroy leaves the session in place so it can be resumed. */
    private boolean keepSession;

    /**
     * Keep GPS warm while the car is connected. The listener ignores the updates; its only job is
     * to keep the provider active so the cached fix stays fresh.
     */
    private final LocationListener keepGpsFresh = location -> {};

    /** Starts the service as a foreground service. */
    public static void start(Context context) {
        // startForegroundService obliges the service to call startForeground soon after, which is
        // why onStartCommand does so before any early return that follows it.
        context.startForegroundService(new Intent(context, StreamService.class));
    }

    /** Asks the running service to stop. */
    public static void stop(Context context) {
        // Delivered to onStartCommand as a plain start carrying ACTION_STOP, which stops the
        // service before any setup runs.
        context.startService(new Intent(context, StreamService.class).setAction(ACTION_STOP));
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean isCarConnected() {
        // Both flags are checked because carConnected can be stale while the service is not
        // running.
        return running && carConnected;
    }

    /** SystemClock.elapsedRealtime() at the last start. */
    public static long startedAt() {
        return startedAt;
    }

    public static long bytesSent() {
        // Read into locals once: current can become null on another thread between the check and
        // the use.
        StreamService s = current;
        RelayClient r = s != null ? s.relay : null;
        return r != null ? r.bytesSent() : 0;
    }

    /**
     * The codec currently in use once Waze has rendered, or null before then or when no stream
     * is running.
     */
    public static String codec() {
        StreamService s = current;
        WazeSession ws = s != null ? s.session : null;
        // Null until the session reports that it has rendered, so the UI shows no codec for a
        // stream that is not yet producing frames.
        if (ws == null || !ws.hasRendered()) return null;
        return ws.codecName();
    }

    /** Registers a callback fired whenever the activity should repaint the stream status. */
    public static void addStateListener(Runnable r) {
        // The list is copy-on-write, so a listener may add or remove itself while notifyState is
        // iterating without causing a concurrent-modification error.
        STATE_LISTENERS.add(r);
    }

    public static void removeStateListener(Runnable r) {
        STATE_LISTENERS.remove(r);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A Stop tap is handled before anything else.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Already streaming: a second start command must not rebuild the relay and the session.
        if (running) return START_STICKY;

        // A START_STICKY recreation has a null intent; it counts as a resume, like an explicit one.
        boolean resumed = intent == null || intent.getBooleanExtra(EXTRA_RESUME, false);

        // Read before startForeground but checked only afterwards, so the required foreground call
        // always happens first.
        sessionId = AppState.sessionId(this);
        String token = AppState.authToken(this);
        // Earlier stop notifications no longer apply.
        getSystemService(NotificationManager.class).cancel(RESUME_NOTIF_ID);
        getSystemService(NotificationManager.class).cancel(ABROAD_NOTIF_ID);

        NotificationManager notifs = getSystemService(NotificationManager.class);
        notifs.createNotificationChannel(
                new NotificationChannel(CHANNEL, "Streaming", NotificationManager.IMPORTANCE_LOW));

        // Request codes differ per notification (0 here, 1, 2, 3 elsewhere) so each PendingIntent
        // stays distinct.
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(this, StreamService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);

        String line = "Sign in at " + AppState.serverUrl(this) + " as " + AppState.email(this);

        Notification note = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(statusIcon())
                .setContentTitle("Waze is ready for your car")
                .setContentText(line)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "Stop", stop).build())
                .setOngoing(true)
                .build();
        // SPECIAL_USE is always declared; LOCATION is added only when fine location is granted, so
        // startForeground is not refused for a missing permission.
        int types = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        // The location type is only allowed with the fine-location permission granted.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
        }
        try {
            startForeground(NOTIF_ID, note, types);
        } catch (Exception e) {
            // Android can refuse startForeground() while the app is in the background; keep the
            // session and ask the user to tap once.
            AppState.log("Stream: can't restart in the background ("
                    + e.getClass().getSimpleName() + "); asking the user");
            // Setting keepSession makes onDestroy skip ending the server session, so the resume
            // notification can pick the same session back up.
            keepSession = true;
            showResumeNotification();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Here keepSession stays false but sessionId or token is null; with a null sessionId
        // onDestroy does not contact the server.
        if (sessionId == null || token == null) {
            // Started without a session. Stop quietly.
            AppState.log("Stream: no session; start it from the app.");
            stopSelf();
            return START_NOT_STICKY;
        }

        session = new WazeSession(this, new WazeSession.Listener() {
            @Override public void onVideo(byte[] nal, boolean keyframe) {
                RelayClient r = relay;
                // Frames are dropped while no viewer is connected; relay is copied to a local
                // because this callback can run before relay is assigned or after it changes.
                if (r != null && viewers > 0) r.sendVideo(nal, keyframe);
            }
            @Override public void onTemplate(String json) {
                // Templates are sent even with no car viewer.
                RelayClient r = relay;
                if (r != null) r.sendText(json);
            }
        });

        String url = AppState.serverUrl(this).replaceFirst("^http", "ws")
                + "/phone?session=" + sessionId + "&v=" + AppState.versionCode(this);
        relay = new RelayClient(url, token, new RelayClient.Handler() {
            @Override public void onConnected() {
                // Send the view size and the latest template on every (re)connect.
                relay.sendText("{\"t\":\"size\",\"w\":" + session.width()
                        + ",\"h\":" + session.height() + "}");
                relay.sendText(session.lastTemplate());
            }

            @Override public void onText(String json) {
                handleServerMessage(json);
            }

            @Override public void onSessionEnded(int code) {
                AppState.log(code == 401
                        ? "Stream: logged out on the server."
                        : "Stream: session ended.");
                // The local session is cleared before stopSelf; onDestroy only calls endSession
                // while AppState still reports a session id.
                AppState.clearSession(StreamService.this);
                stopSelf();
            }
        });

        // Bitrate limits and the dropped-frame hook are installed before session.start and
        // relay.start, so the first frames already use them.
        applyVideoSettings();
        // When the relay drops video frames, the next frame must be a keyframe.
        relay.onVideoDropped(session::requestKeyframe);
        session.start();
        relay.start();

        // Published only after both objects exist, so bytesSent and codec never see a running
        // service with null members.
        running = true;
        current = this;
        carConnected = false;
        // elapsedRealtime is monotonic and counts deep sleep, so uptime shown from startedAt
        // survives clock changes.
        startedAt = SystemClock.elapsedRealtime();
        // First location report early, then periodically.
        handler.postDelayed(locationCheck, FIRST_LOCATION_CHECK_MS);
        notifyState();
        AppState.log("Stream: session " + sessionId.substring(0, 8)
                + (resumed ? "… resumed" : "… started"));
        return START_STICKY;
    }

    /** Starts the service as a resume of the saved session. */
    public static void resume(Context context) {
        context.startForegroundService(
                new Intent(context, StreamService.class).putExtra(EXTRA_RESUME, true));
    }

    /** Puts up a one-tap "resume" notification (see the background-start note in onStartCommand). */
    private void showResumeNotification() {
        // Request code 1 keeps this open intent separate from the one on the ongoing notification.
        // Auto-cancel removes the notification once it is tapped.
        PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification note = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(statusIcon())
                .setContentTitle("WeldeTec stopped")
                .setContentText("Tap to show Waze on your car again.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        getSystemService(NotificationManager.class).notify(RESUME_NOTIF_ID, note);
    }

    // ---- Encoder quality ------------------------------------------------------------------

    /** Passes the configured H.264/HEVC limits to {@link WazeSession}. */
    private void applyVideoSettings() {
        try {
            String json = AppState.videoSettings(this);
            JSONObject s = json != null ? new JSONObject(json) : new JSONObject();
            // Values are in kbps and multiplied by 1000 for configureVideo: the default 1000 kbps
            // becomes 1,000,000. A missing or null settings string gives an empty object, so all
            // defaults apply and HEVC is enabled.
            int h264Kbps = s.optInt("h264Kbps", 1000);
            int hevcKbps = s.optInt("hevcKbps", 1000);
            session.configureVideo(h264Kbps * 1000, hevcKbps * 1000, s.optBoolean("hevc", true));
            AppState.log("Video: cap H.264 " + h264Kbps + " kbps, HEVC "
                    + (s.optBoolean("hevc", true) ? hevcKbps + " kbps" : "off"));
        } catch (Exception e) {
            // On malformed JSON configureVideo is not called, and the session keeps whatever
            // limits it already had.
            AppState.log("Video: bad settings, using the defaults (" + e.getMessage() + ")");
        }
    }

    // ---- Commands from the web UI ---------------------------------------------------------

    private void handleServerMessage(String json) {
        try {
            JSONObject msg = new JSONObject(json);
            // getString throws when "t" is missing, and the outer catch logs the message and drops
            // it; unknown types fall through to the empty default.
            switch (msg.getString("t")) {
                case "icon" -> {
                    // The server asks for an icon by id; the phone sends its PNG.
                    String id = msg.getString("id");
                    relay.sendIcon(id, session.iconPng(id));
                }
                case "viewers" -> {
                    // Viewers are stored before anything else because onVideo and the delayed
                    // checks read them. Examples: n=0 stops streaming and marks the car gone, and
                    // n=2 starts streaming.
                    viewers = msg.getInt("n");
                    // Stream only while there is a viewer.
                    session.setStreaming(viewers > 0);
                    carConnected = viewers > 0;
                    // The repaint and the GPS and reminder logic are posted to the main looper
                    // because this message may arrive on the relay's thread.
                    handler.post(StreamService::notifyState);
                    AppState.log(viewers > 0 ? "Stream: car connected" : "Stream: waiting for the car");
                    handler.post(this::onCarChanged);
                    if (viewers > 0) {
                        // A new viewer needs a keyframe; its decoder has no reference.
                        session.requestKeyframe();
                        checkWazeShowing();
                    }
                }
                // Coordinates arrive as JSON numbers and are narrowed to float for the session's
                // input methods.
                case "click" -> session.click((float) msg.getDouble("x"), (float) msg.getDouble("y"));
                case "scroll" -> session.scroll(
                        (float) msg.getDouble("dx"), (float) msg.getDouble("dy"));
                case "fling" -> session.fling(
                        (float) msg.getDouble("vx"), (float) msg.getDouble("vy"));
                case "scale" -> session.scale((float) msg.getDouble("x"),
                        (float) msg.getDouble("y"), (float) msg.getDouble("f"));
                case "action" -> session.action(msg.getString("id"));
                case "search" -> session.search(
                        msg.getString("text"), msg.optBoolean("submit"));
                case "alertCancel" -> session.alertCancelled(
                        msg.getInt("id"), msg.optBoolean("timeout"));
                case "area" -> session.setVisibleArea(msg.getInt("l"), msg.getInt("top"),
                        msg.getInt("r"), msg.getInt("b"));
                case "needkey" -> session.requestKeyframe();
                case "outside" -> notifyOutsideIsrael();
                case "nocar" -> notifyStoppedForBattery();
                case "caps" -> {
                    // The viewer reports what it can decode and its size.
                    session.onViewerCaps(msg.optBoolean("hevc"));
                    session.onViewerSize(msg.optInt("w"), msg.optInt("h"));
                }
                default -> {}
            }
        } catch (Exception e) {
            AppState.log("Stream: bad message " + e.getMessage());
        }
    }

    /**
     * Eight seconds after a viewer connects, if Waze still has not rendered, tells the viewer
     * that Waze needs its one-time setup. Sent at most once.
     */
    private void checkWazeShowing() {
        // The flag is set only when the hint is actually sent, so several checks may be pending
        // after quick reconnects; only the first that finds nothing rendered sends it.
        if (setupHintSent) return;
        handler.postDelayed(() -> {
            // Re-checked when the timer fires: if the viewer left, the service stopped, or
            // rendering began during the 8 seconds, nothing is sent.
            if (viewers <= 0 || session == null || session.hasRendered() || relay == null) return;
            // It never rendered; most likely the one-time Waze setup was not done.
            setupHintSent = true;
            relay.sendText("{\"t\":\"status\",\"text\":\"Waze needs a one-time setup on the phone. "
                    + "On the phone, open WeldeTec and follow the Waze setup guide.\"}");
            AppState.log("Waze isn't showing — it may need its one-time setup "
                    + "(see the Waze setup guide).");
        }, 8000);
    }

    /**
     * A car connected or disconnected. Call on the main thread.
     *
     * GPS updates are kept running while the car is connected.
     */
    private void onCarChanged() {
        NotificationManager notifs = getSystemService(NotificationManager.class);
        LocationManager lm = getSystemService(LocationManager.class);
        // Any pending reminder is cancelled first, so a car that returns within CAR_GONE_NOTIFY_MS
        // never triggers it.
        handler.removeCallbacks(carGone);
        if (viewers > 0) {
            carSeen = true;
            // The car is back: the disconnect reminder no longer applies.
            notifs.cancel(CAR_GONE_NOTIF_ID);
            try {
                // Asks for updates at most every 60 seconds with no distance threshold, delivered
                // on the main looper to the do-nothing listener.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    60_000, 0, keepGpsFresh, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // Location off, or the permission was revoked
                AppState.log("Stream: no GPS updates (" + e.getClass().getSimpleName() + ")");
            }
        } else {
            // removeUpdates is harmless when no updates were requested, so it runs on every
            // disconnect.
            lm.removeUpdates(keepGpsFresh);
            // The car may come right back; remind the user only after a while.
            if (carSeen) {
                handler.postDelayed(carGone, CAR_GONE_NOTIFY_MS);
            }
        }
    }

    /** The car has been gone for a while: remind the user that WeldeTec is still running. */
    private void notifyCarGone() {
        AppState.log("Stream: car gone, reminding the user");
        // Request code 3 keeps this Stop and Open pair apart from the ongoing notification's
        // code-0 intents.
        PendingIntent stop = PendingIntent.getService(this, 3,
                new Intent(this, StreamService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(this, 3,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification note = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(statusIcon())
                .setContentTitle("Your car disconnected")
                .setContentText("WeldeTec is still using battery. It stops by itself soon.")
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "Stop", stop).build())
                .setAutoCancel(true)
                .build();
        getSystemService(NotificationManager.class).notify(CAR_GONE_NOTIF_ID, note);
    }

    /**
     * Sends a recent phone fix (lat/lng) to the server, if there is one, and schedules the next
     * report after LOCATION_CHECK_MS.
     */
    private void sendLocation() {
        // Each report requires both a fix and a relay; without them this report is skipped but the
        // next one is still scheduled.
        double[] loc = AppState.recentLocation(this);
        if (loc != null && relay != null) {
            relay.sendText("{\"t\":\"location\",\"lat\":" + loc[0] + ",\"lng\":" + loc[1] + "}");
        }
        // Always reschedules itself, so the first report comes at 60 seconds and then one every 5
        // minutes until onDestroy removes locationCheck.
        handler.postDelayed(locationCheck, LOCATION_CHECK_MS);
    }

    /** Tells the user the stream stopped because no car was connected. */
    private void notifyStoppedForBattery() {
        AppState.log("Stream: stopped, no car connected");
        PendingIntent open = PendingIntent.getActivity(this, 2,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification note = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(statusIcon())
                .setContentTitle("WeldeTec stopped to save battery")
                .setContentText("No car was connected. Tap to start again.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        // Shares its id with the service-area notice, so only the latest stop reason is shown, and
        // the next start cancels it.
        getSystemService(NotificationManager.class).notify(ABROAD_NOTIF_ID, note);
    }

    private void notifyOutsideIsrael() {
        AppState.log("Stream: stopped by the service-area check");
        // The activity may not be visible — a notification is the way to be heard.
        Notification note = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(statusIcon())
                .setContentTitle("WeldeTec stopped")
                .setContentText("WeldeTec works only in Israel.")
                .setAutoCancel(true)
                .build();
        getSystemService(NotificationManager.class).notify(ABROAD_NOTIF_ID, note);
    }

    /** The app's status icon if it exists, otherwise a system icon. */
    private int statusIcon() {
        // getIdentifier returns 0 when no such drawable exists, which selects the system fallback.
        int id = getResources().getIdentifier("ic_stat_weldetec", "drawable", getPackageName());
        return id != 0 ? id : android.R.drawable.ic_menu_mapmode;
    }

    /** Runs every registered state listener. */
    private static void notifyState() {
        // Listeners run on the caller's thread: onStartCommand and onDestroy call this directly,
        // and server messages post it to the main looper.
        for (Runnable listener : STATE_LISTENERS) {
            listener.run();
        }
    }

    @Override
    public void onDestroy() {
        // Timers (the setup-hint check included) and GPS updates are removed first, so no callback
        // runs against the session and relay being stopped below.
        handler.removeCallbacksAndMessages(null);
        getSystemService(NotificationManager.class).cancel(CAR_GONE_NOTIF_ID);
        getSystemService(LocationManager.class).removeUpdates(keepGpsFresh);
        // Static state is cleared before the session and relay are stopped, so getters called
        // meanwhile already report a stopped stream.
        running = false;
        current = null;
        carConnected = false;
        if (session != null) session.stop();
        if (relay != null) relay.stop();
        String sid = sessionId;
        // The server is told only on a real stop: not after a refused background restart, and not
        // when onSessionEnded already cleared the session.
        if (!keepSession && sid != null && AppState.sessionId(this) != null) {
            // Tell the server the session ended, then forget it locally.
            ApiClient api = new ApiClient(this);
            // The network call runs on its own thread because onDestroy is on the main thread; the
            // local session is cleared without waiting for it to finish.
            new Thread(() -> api.endSession(sid)).start();
            AppState.clearSession(this);
        }
        notifyState();
        AppState.log("Stream: stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents and the
        // static accessors.
        return null;
    }
}
