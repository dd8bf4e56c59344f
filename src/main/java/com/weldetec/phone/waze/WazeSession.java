/*
 * Drives a car app service as if this process were the head unit. It binds the service, runs the
 * Car App handshake and lifecycle, and serves the host binders the app asks for. Templates,
 * toasts, alerts and status changes go to the Listener as JSON strings tagged by "t". The map is
 * drawn into an encoder input Surface, and a drain thread per encoder turns the encoder's output
 * into byte arrays for Listener.onVideo. Blocking Car App calls run on the single worker thread,
 * and surface handoff runs on the waze-surface handler thread. Encoder state is guarded by
 * encoderLock, start() must come before anything else, and stop() is final because neither thread
 * can be restarted.
 */
package com.weldetec.phone.waze;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.location.Location;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Surface;

import androidx.car.app.AppInfo;
import androidx.car.app.HandshakeInfo;
import androidx.car.app.IAppHost;
import androidx.car.app.IAppManager;
import androidx.car.app.ICarApp;
import androidx.car.app.ICarHost;
import androidx.car.app.IOnDoneCallback;
import androidx.car.app.ISurfaceCallback;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.constraints.IConstraintHost;
import androidx.car.app.model.Alert;
import androidx.car.app.model.AlertCallbackDelegate;
import androidx.car.app.model.OnClickDelegate;
import androidx.car.app.model.SearchCallbackDelegate;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.Template;
import androidx.car.app.model.TemplateWrapper;
import androidx.car.app.navigation.INavigationHost;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.PanModeDelegate;
import androidx.car.app.serialization.Bundleable;

import com.weldetec.phone.AppState;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * A Waze session, acting as the Android Auto head unit.
 *
 * Waze's templates are relayed as JSON over the Car App protocol, and its map is
 * drawn into a Surface we hand it, which feeds a MediaCodec H.264/HEVC encoder
 * whose output is streamed to the viewer.
 *
 * Interaction: click / scroll / fling / scale go straight to the surface callback
 * Waze registered; template actions arrive as Strings; dragging the map enables
 * pan mode first; search uses the template's own search callbacks.
 */
public final class WazeSession {
    /**
     * Receives everything the viewer gets: onTemplate carries every text message (template, size,
     * toast, alert, alertDismiss, status) from worker, binder or handler threads, and onVideo
     * carries encoded frames from the drain thread.
     */
    public interface Listener {
        void onTemplate(String json);
        void onVideo(byte[] nalu, boolean keyframe);
    }

    /**
     * The one component start() binds, addressed together with the CarAppService action.
     */
    private static final ComponentName WAZE =
            new ComponentName("com.waze", "com.waze.car_lib.WazeCarAppService");

    /**
     * Density sent in every SurfaceContainer and used by carConfiguration() to turn pixels into
     * dp, e.g. 1280 px becomes 1280 * 160 / 240 = 853 dp.
     */
    public static final int DPI = 240;
    /**
     * Starting cap for both codecs and the start rate until configureVideo() replaces them.
     */
    private static final int DEFAULT_CAP_BPS = 1_000_000;
    // Frame rate the encoder is configured for.
    private static final int WAZE_FPS = 60;
    // Keyframe interval in seconds.
    private static final int SAFETY_KEYFRAME_SECONDS = 30;
    /**
     * Length of one logged stats window in countStats(): each log line sums 30 s of frames.
     */
    private static final long STATS_MS = 30_000;

    // Highest car API level our handshake advertises.
    static final int API_LEVEL = 7;

    /**
     * Application context taken in the constructor; bindService and unbindService both use this
     * same object.
     */
    private final Context context;
    private final Listener listener;
    private final TemplateJson json;
    /**
     * Looper thread that runs giveSurface when setSurfaceCallback posts it, so that binder call
     * returns before an encoder is built.
     */
    private final HandlerThread frameThread = new HandlerThread("waze-surface");
    private Handler frameHandler;
    /**
     * Single thread that serializes connect, template refreshes, resizes, codec swaps, actions and
     * searches; call() is only used from tasks on this thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ServiceConnection connection;
    /**
     * True while a template fetch is queued but not yet started; it folds a burst of invalidate()
     * calls into one fetch.
     */
    private final AtomicBoolean refreshQueued = new AtomicBoolean();

    /**
     * Written by connect() and by binder callbacks on other threads, hence volatile; each user
     * method copies these to a local once so a concurrent clear can't null them between check and
     * use.
     */
    private volatile ICarApp app;
    private volatile IAppManager appManager;
    private volatile ISurfaceCallback surfaceCallback;
    private volatile PanModeDelegate panDelegate;
    private volatile SearchCallbackDelegate searchDelegate;
    private volatile MediaCodec encoder;
    /**
     * The Surface handed to the app; guarded by encoderLock and kept across encoders when
     * persistentSurface is true.
     */
    private Surface encoderSurface;
    private volatile boolean encoderRunning;
    /**
     * True when encoderSurface came from createPersistentInputSurface; only then can switchCodec
     * and fallBackToCbr rebuild the encoder without giving the app a new surface.
     */
    private boolean persistentSurface;

    /**
     * -1 means no alert is pending; together with alertCallback it matches a viewer's cancel to
     * the alert that is still current.
     */
    private volatile int alertId = -1;
    private volatile AlertCallbackDelegate alertCallback;

    /**
     * Current surface size in pixels, changed only in resize() under encoderLock.
     */
    private volatile int width = 1280, height = 720;
    /**
     * Updated only after an encoder has started, so a failed setup leaves it at the codec that
     * last worked.
     */
    private volatile String mime = AVC; // what the current encoder session uses
    private static final String AVC = "video/avc";
    private static final String HEVC = "video/hevc";
    /**
     * Plan switch read by onViewerCaps and by surfaceSize, which then also demands a size the HEVC
     * encoder takes.
     */
    private boolean hevcAllowed = true;
    /**
     * Cleared for good by fallBackToCbr; setupEncoder builds a BitrateGuard only while it is true.
     */
    private boolean monitorCap = true; // VBR monitored at the cap
    /**
     * Read by the drain thread for every streamed frame; replaced by setupEncoder and nulled when
     * the guard gives up.
     */
    private volatile BitrateGuard guard;
    private int avcCapBps = DEFAULT_CAP_BPS, hevcCapBps = DEFAULT_CAP_BPS, startBitrate = DEFAULT_CAP_BPS;
    /**
     * Last bitrate successfully applied; the stats line reports it as the asked rate.
     */
    private volatile int currentBitrate = DEFAULT_CAP_BPS;
    /**
     * Starts as VBR; after fallBackToCbr every encoderFormat call asks for CBR.
     */
    private int bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
    private Thread drainThread;

    // Realized-bitrate measurement (the cap is VBR; see setupEncoder()).
    private long statsSince, statsLast, keyBytes, deltaBytes;
    /**
     * These counters and the stats timestamps are touched only by countStats on the drain thread.
     */
    private int keyCount, deltaCount;
    /**
     * While false the drain loop still releases buffers and stores codec config, but sends, counts
     * and rate-checks nothing.
     */
    private volatile boolean streaming;
    /**
     * Full {"t":"template"} message as last sent, so a late viewer can be given the same text.
     */
    private volatile String lastTemplate;
    private volatile boolean rendered; // hasRendered - set once Waze has a template or surface
    /**
     * Bounds on the viewer aspect used by surfaceSize: from 4:3 up to 2.4:1.
     */
    private static final double MAX_ASPECT = 2.4, MIN_ASPECT = 4.0 / 3.0;
    private static final int PIXELS = 921_600; // 1280x720

    /**
     * Building the session starts nothing; threads and the binding begin in start().
     */
    public WazeSession(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.json = new TemplateJson(this.context);
    }

    /**
     * The handler must exist before binding, because setSurfaceCallback can arrive as soon as the
     * app is created.
     */
    public void start() {
        frameThread.start();
        frameHandler = new Handler(frameThread.getLooper());
        connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                // connect() blocks in call() waiting for replies, so it runs on the worker rather
                // than on the main thread that delivers this callback.
                worker.execute(() -> connect(binder));
            }

            @Override public void onServiceDisconnected(ComponentName name) {
                AppState.log("Waze: disconnected");
                // Clearing these stops actions and refreshes from reaching the dead binder;
                // surfaceCallback and the encoder are left as they are.
                app = null;
                appManager = null;
            }
        };
        Intent intent = new Intent("androidx.car.app.CarAppService").setComponent(WAZE);
        // BIND_AUTO_CREATE starts the service if it isn't running; a false result means nothing
        // will ever connect.
        boolean bound = context.bindService(intent, connection,
                Context.BIND_AUTO_CREATE | Context.BIND_INCLUDE_CAPABILITIES);
        AppState.log("Waze: bind " + (bound ? "requested" : "failed (is Waze installed?)"));
    }

    /**
     * Pauses and stops the app while still bound, unbinds, then stops the worker before releasing
     * the encoder and surface that queued tasks could still touch.
     */
    public void stop() {
        ICarApp toStop = app;
        if (toStop != null) {
            try {
                toStop.onAppPause(noop());
                toStop.onAppStop(noop());
            } catch (Exception ignored) {
            }
        }
        if (connection != null) {
            try {
                context.unbindService(connection);
            } catch (Exception ignored) {
            }
        }
        // shutdownNow interrupts a task blocked in call() and drops queued ones.
        worker.shutdownNow();
        releaseEncoder();
        frameThread.quitSafely();
    }

    /** Plan values, settable before or after the encoder is up. */
    public void configureVideo(int avcCapBps, int hevcCapBps, boolean hevcAllowed) {
        // The live encoder keeps its rate; these caps apply the next time setupEncoder runs, which
        // picks the cap for the codec it builds.
        this.avcCapBps = avcCapBps;
        this.startBitrate = avcCapBps; // AVC is the start
        this.hevcCapBps = hevcCapBps;
        this.hevcAllowed = hevcAllowed;
    }

    /** The web viewer's decodable codecs: HEVC when the viewer can decode it and the
     *  plan allows it, AVC otherwise. */
    public void onViewerCaps(boolean hasHevc) {
        // The plan's hevcAllowed (forbid HEVC) is a hard deny.
        final String wanted = hevcAllowed && hasHevc ? HEVC : AVC;
        // Queued on the worker so the swap is serialized with resizes; if no encoder exists yet
        // switchCodec returns and the first encoder uses the current mime.
        worker.execute(() -> switchCodec(wanted));
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * Render Waze at the car's own window aspect, fit to a fixed pixel budget
     * (PIXELS), so the map fills the viewer without letterboxing.
     */
    public void onViewerSize(int w, int h) {
        // Rejects empty sizes before dividing width by height in surfaceSize.
        if (w <= 0 || h <= 0) return;
        worker.execute(() -> {
            int[] fit = surfaceSize(w, h);
            resize(fit[0], fit[1]);
        });
    }

    /**
     * The surface size to render at: the car's window aspect clamped to
     * [MIN_ASPECT, MAX_ASPECT], scaled to PIXELS, and snapped to a grain of 2, or of
     * 16 if the encoders won't take that; if neither size is taken, 1280x720.
     */
    private int[] surfaceSize(int viewW, int viewH) {
        // A 3000x1000 viewer gives aspect 3.0, which is clamped to 2.4; a 1000x1000 one is raised
        // to 4/3.
        double aspect = clamp((double) viewW / viewH, MIN_ASPECT, MAX_ASPECT);
        // w*h stays PIXELS and w/h stays aspect: for a 1920x1080 viewer, w = sqrt(921600 * 1.778)
        // = 1280 and h = 720.
        double w = Math.sqrt(PIXELS * aspect), h = w / aspect;
        // At aspect 2.4, w = 1487.2 and h = 619.7: grain 2 tries 1488x620, and if that is refused
        // grain 16 tries 1488x624.
        for (int grain : new int[]{2, 16}) {
            int sw = (int) Math.round(w / grain) * grain;
            int sh = (int) Math.round(h / grain) * grain;
            // With HEVC allowed both codecs must take the size, since switchCodec can move to HEVC
            // later without a resize.
            if (encoderTakes(AVC, sw, sh) && (!hevcAllowed || encoderTakes(HEVC, sw, sh)))
                return new int[]{sw, sh};
        }
        // Used only when neither rounding is taken by the encoders.
        return new int[]{1280, 720};
    }

    // Whether the first encoder listing this type takes this exact size. A type no
    // encoder lists answers yes (setup then fails in the log instead).
    private static boolean encoderTakes(String mime, int w, int h) {
        // Builds a fresh codec list on every call; one surfaceSize can call this up to four times.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) continue;
                try {
                    // A throw while reading the capabilities counts as the size not being taken.
                    return info.getCapabilitiesForType(mime).getVideoCapabilities().isSizeSupported(w, h);
                } catch (Exception e) {
                    return false;
                }
            }
        }
        // Reached only when no encoder lists the type at all.
        return true;
    }

    /**
     * Resize the car surface to w x h: tell Waze to release it, set the new surface
     * up, hand it back, and tell the page the new size.
     */
    private void resize(int w, int h) {
        // Holds encoderLock for the whole change so giveSurface, codec swaps and the CBR fallback
        // never see a half-changed size; the nested locked calls below re-enter the same monitor.
        synchronized (encoderLock) {
            // Repeated viewer sizes that round to the current surface return before any callback.
            if (w == width && h == height) return;
            AppState.log("Waze: surface " + width + "x" + height + " -> " + w + "x" + h
                    + " (the car's window)");
            ISurfaceCallback callback = surfaceCallback;
            // Needs both a registered callback and a live encoder; without an encoder the app
            // holds no surface to give back.
            boolean hadSurface = callback != null && encoder != null;
            // A size change means destroying the surface and giving a new one.
            if (hadSurface) {
                // Describes the old surface with the old width and height, which change only after
                // the release.
                SurfaceContainer old = new SurfaceContainer(encoderSurface, width, height, DPI);
                try {
                    // Waits for the app's reply, a failure or the 10 s timeout before the surface
                    // is released below.
                    call(c -> callback.onSurfaceDestroyed(Bundleable.create(old), c));
                } catch (Exception e) {
                    AppState.log("Waze: surface release " + e);
                }
            }
            // true also drops the Surface: a new size always gets a new surface, even when the old
            // one was persistent.
            releaseEncoder(true);
            width = w;
            height = h;
            // The usable area resets to the whole new surface; the viewer can narrow it again with
            // setVisibleArea.
            visibleArea = new Rect(0, 0, w, h);
            ICarApp a = app;
            if (a != null) {
                try {
                    // carConfiguration() now reports the new size in dp.
                    a.onConfigurationChanged(carConfiguration(), noop());
                } catch (Exception ignored) {
                }
            }
            try {
                // The page learns the new size as {"t":"size","w":w,"h":h}.
                sendText(new JSONObject().put("t", "size").put("w", w).put("h", h));
            } catch (Exception ignored) {
            }
            // giveSurface re-enters encoderLock and builds an encoder at the new size with the
            // current mime, falling back to AVC.
            if (hadSurface) giveSurface(callback);
        }
    }

    /** Adjust the live encoder's bitrate. */
    public void setBitrate(int bps) {
        // Called from outside and by the drain thread with guard targets; currentBitrate changes
        // only if setParameters succeeds.
        MediaCodec e = encoder;
        if (e == null) return;
        try {
            Bundle p = new Bundle();
            p.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bps);
            e.setParameters(p);
            currentBitrate = bps;
        } catch (Exception ignored) {
        }
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    /** Whether Waze has ever delivered a template or been given our surface. */
    public boolean hasRendered() {
        return rendered;
    }

    /** The newest template JSON, for a viewer that arrives after Waze drew it. */
    public String lastTemplate() {
        return lastTemplate;
    }

    /** PNG for an icon id referenced by the template. */
    public byte[] iconPng(String id) {
        return json.iconPng(id);
    }

    // ---- connecting ----

    private void connect(IBinder binder) {
        // Runs startup in this order: read AppInfo, handshake, create with our host binder and car
        // configuration, start, resume, fetch the app manager. Each step waits in call(), so a
        // failure or timeout skips the rest and leaves app set with appManager null.
        try {
            app = ICarApp.Stub.asInterface(binder);
            AppInfo lib = (AppInfo) call(c -> app.getAppInfo(c));
            // Report the newest level we know without exceeding what Waze advertises.
            int level = Math.min(lib.getLatestCarAppApiLevel(), API_LEVEL);

            // Min of the app's level and API_LEVEL: an app reporting 8 is told 7, one reporting 5
            // is told 5.
            call(c -> app.onHandshakeCompleted(
                    Bundleable.create(new HandshakeInfo(context.getPackageName(), level)), c));
            // host is the ICarHost stub whose getHost hands out appHost, navHost and
            // constraintHost.
            call(c -> app.onAppCreate(host, new Intent(), carConfiguration(), c));
            call(c -> app.onAppStart(c));
            call(c -> app.onAppResume(c));

            // The reply may unwrap to an IInterface or a raw IBinder; both are reduced to a binder
            // before wrapping.
            Object managerBinder = call(c -> app.getManager("app", c));
            appManager = IAppManager.Stub.asInterface(managerBinder instanceof IInterface
                    ? ((IInterface) managerBinder).asBinder() : (IBinder) managerBinder);

            AppState.log("Waze: connected (car API " + level + ", " + lib.getLibraryDisplayVersion() + ")");
            // Fetches the first template now instead of waiting for an invalidate().
            refreshTemplate();
        } catch (Exception e) {
            AppState.log("Waze: connect failed: " + e);
        }
    }

    /**
     * Copies the phone's configuration and overrides only density, screen size and orientation; at
     * 1280x720 and 240 dpi that is 853 x 480 dp with smallest width 480.
     */
    private Configuration carConfiguration() {
        Configuration c = new Configuration(context.getResources().getConfiguration());
        c.densityDpi = DPI;
        c.screenWidthDp = width * DisplayMetrics.DENSITY_DEFAULT / DPI;
        c.screenHeightDp = height * DisplayMetrics.DENSITY_DEFAULT / DPI;
        c.smallestScreenWidthDp = Math.min(c.screenWidthDp, c.screenHeightDp);
        c.orientation = Configuration.ORIENTATION_LANDSCAPE;
        return c;
    }

    private void refreshTemplate() {
        // A second request while one is queued returns here; the queued fetch will read the newest
        // template anyway.
        if (!refreshQueued.compareAndSet(false, true)) return;
        worker.execute(() -> {
            // Cleared before fetching, so an invalidate() that arrives mid-fetch queues one more
            // refresh instead of being lost.
            refreshQueued.set(false);
            IAppManager mgr = appManager;
            if (mgr == null) return;
            try {
                // Blocks on the worker until the app returns its current template.
                TemplateWrapper wrapper = (TemplateWrapper) call(mgr::getTemplate);
                Template template = wrapper.getTemplate();
                AppState.log("Waze: template " + (template == null ? "null"
                        : template.getClass().getSimpleName()));
                // Delegates are replaced on every template and nulled when it lacks them, so pan
                // and search never reach a template that is no longer shown.
                if (template instanceof NavigationTemplate) {
                    panDelegate = ((NavigationTemplate) template).getPanModeDelegate();
                } else {
                    panDelegate = null;
                }
                if (template instanceof SearchTemplate) {
                    searchDelegate = ((SearchTemplate) template).getSearchCallbackDelegate();
                } else {
                    searchDelegate = null;
                }
                // Sent as {"t":"template","tpl":...}, with the conversion and icon handles left to
                // TemplateJson.
                JSONObject out = new JSONObject()
                        .put("t", "template")
                        .put("tpl", json.toJson(template));
                // Stored before the listener call, so a viewer asking during delivery gets this
                // template.
                lastTemplate = out.toString();
                rendered = true;
                AppState.setWazeVerified(context);
                listener.onTemplate(lastTemplate);
            } catch (Exception e) {
                AppState.log("Waze: template error " + e);
            }
        });
    }

    // ---- interaction ----

    public void click(float x, float y) {
        // Gestures run on the caller's thread and are dropped until the app has registered a
        // surface callback.
        ISurfaceCallback cb = surfaceCallback;
        if (cb == null) return;
        try {
            cb.onClick(x, y);
        } catch (Exception ignored) {
        }
    }

    public void scroll(float dx, float dy) {
        ISurfaceCallback cb = surfaceCallback;
        if (cb == null) return;
        // The flag is kept locally, so the mode change is sent only on the first drag until
        // action("pan") turns it off.
        if (!panMode) setPanMode(true); // map drags pan, so enter pan mode first
        try {
            cb.onScroll(dx, dy);
        } catch (Exception ignored) {
        }
    }

    public void fling(float v, float dir) {
        ISurfaceCallback cb = surfaceCallback;
        if (cb == null) return;
        try {
            cb.onFling(v, dir);
        } catch (Exception ignored) {
        }
    }

    public void scale(float focusX, float focusY, float scaleFactor) {
        ISurfaceCallback cb = surfaceCallback;
        if (cb == null) return;
        try {
            cb.onScale(focusX, focusY, scaleFactor);
        } catch (Exception ignored) {
        }
    }

    /** Tap on a string-action control ("back", "pan", or a template handle id). */
    public void action(String key) {
        // Runs on the worker; any throw, such as a non-numeric key or a missing app manager, is
        // logged rather than passed up.
        worker.execute(() -> {
            try {
                if ("back".equals(key)) {
                    call(appManager::onBackPressed);
                } else if ("pan".equals(key)) {
                    setPanMode(!panMode);
                } else {
                    // Handle ids the template JSON assigned to clickable items.
                    Object target = json.handle(Integer.parseInt(key));
                    // Handles that don't resolve to a click delegate are ignored.
                    if (target instanceof OnClickDelegate) {
                        ((OnClickDelegate) target).sendClick(new OnDoneCallback() {});
                    }
                }
            } catch (Exception e) {
                AppState.log("Waze: action " + key + " failed: " + e);
            }
        });
    }

    // The part of the surface reported to Waze as usable. Starts as the whole surface.
    private volatile Rect visibleArea = new Rect(0, 0, width, height);

    /**
     * Tell Waze which part of its image is actually usable. Only a real change of a
     * plausible size is passed on.
     */
    public void setVisibleArea(int left, int top, int right, int bottom) {
        // Clamped to the surface first: at 1280x720, (-10, 0, 1400, 700) becomes (0, 0, 1280,
        // 700), and anything under 320x180 is then refused.
        Rect area = new Rect(Math.max(0, left), Math.max(0, top),
                Math.min(width, right), Math.min(height, bottom));
        // A degenerate measurement (under a quarter of either side) is refused.
        if (area.width() < width / 4 || area.height() < height / 4) return;
        // Rect.equals compares coordinates, so a repeated measurement isn't sent again.
        if (area.equals(visibleArea)) return;
        // Stored even without a callback, so giveSurface reports it when the surface is first
        // handed over.
        visibleArea = area;
        ISurfaceCallback cb = surfaceCallback;
        if (cb == null) return;
        try {
            // Visible and stable areas are always reported as the same rectangle.
            cb.onVisibleAreaChanged(area, noop());
            cb.onStableAreaChanged(area, noop());
        } catch (Exception ignored) {
        }
    }

    /** Free-text search into the template's own search callbacks. */
    public void search(String text, boolean submit) {
        // Read on the caller's thread; with no search template showing, the text is dropped.
        SearchCallbackDelegate d = searchDelegate;
        if (d == null) return;
        worker.execute(() -> {
            try {
                if (submit) {
                    d.sendSearchSubmitted(text, new OnDoneCallback() {});
                } else {
                    d.sendSearchTextChanged(text, new OnDoneCallback() {});
                }
            } catch (Exception e) {
                AppState.log("Waze: search failed: " + e);
            }
        });
    }

    /** The viewer's alert card was dismissed; tell Waze it was cancelled, if the id
     *  is still the current alert. */
    public void alertCancelled(int id, boolean timedOut) {
        AlertCallbackDelegate d = alertCallback;
        if (d == null || id != alertId) return;
        // Cleared before sending, so a second dismissal of the same id finds no match and sends
        // nothing.
        alertId = -1;
        alertCallback = null;
        worker.execute(() -> {
            int reason = timedOut ? 1 : 2; // 1 = timed out, 2 = user action
            try {
                d.sendCancel(reason, new OnDoneCallback() {});
            } catch (Exception e) {
                AppState.log("Waze: alert cancel failed: " + e);
            }
        });
    }

    private void sendText(JSONObject payload) {
        listener.onTemplate(payload.toString());
    }

    /**
     * Local record of pan mode, toggled by scroll() and action("pan") from different threads.
     */
    private volatile boolean panMode;

    private void setPanMode(boolean on) {
        panMode = on;
        PanModeDelegate d = panDelegate;
        // Without a navigation template's delegate only the local flag changes.
        if (d != null) d.sendPanModeChanged(on, new OnDoneCallback() {});
    }

    // ---- host callbacks (from Waze) ----

    private final ICarHost.Stub host = new ICarHost.Stub() {
        @Override
        public void startCarApp(Intent intent) {
            AppState.log("Waze: startCarApp " + intent);
        }

        // Hands out the three host binders by the names the app asks for; any other type gets
        // null.
        @Override
        public IBinder getHost(String type) {
            AppState.log("Waze: getHost(" + type + ")");
            switch (type) {
                case "app":
                    return appHost;
                case "navigation":
                    return navHost;
                case "constraints":
                    return constraintHost;
                default:
                    return null;
            }
        }

        @Override
        public void finish() {
            AppState.log("Waze: finished");
        }
    };

    /**
     * The app calls these on binder threads; each either queues work on another thread or relays a
     * small message.
     */
    private final IAppHost.Stub appHost = new IAppHost.Stub() {
        @Override
        public void invalidate() {
            // Coalesced through refreshQueued, so a burst of invalidations costs one fetch.
            refreshTemplate();
        }

        @Override
        public void showToast(CharSequence text, int duration) {
            AppState.log("Waze toast: " + text);
            try {
                // Relayed to the page as {"t":"toast","text":...}; the duration is not passed on.
                listener.onTemplate(new JSONObject()
                        .put("t", "toast").put("text", String.valueOf(text)).toString());
            } catch (Exception ignored) {
            }
        }

        @Override
        public void setSurfaceCallback(ISurfaceCallback callback) {
            // Keeps the callback for gestures and posts the encoder build to the handler thread so
            // this call returns at once; a null callback stops gestures and leaves the encoder
            // alone.
            surfaceCallback = callback;
            if (callback != null) frameHandler.post(() -> giveSurface(callback));
        }

        // Location updates from the app are accepted and discarded.
        @Override
        public void sendLocation(Location location) {
        }

        @Override
        public void showAlert(Bundleable bundle) {
            try {
                Alert alert = (Alert) bundle.get();
                alertId = alert.getId();
                alertCallback = alert.getCallbackDelegate();
                AppState.log("Waze alert: " + alert.getTitle());
                sendText(new JSONObject().put("t", "alert").put("alert", json.toJson(alert)));
            } catch (Exception e) {
                AppState.log("Waze: alert error " + e);
            }
        }

        @Override
        public void dismissAlert(int id) {
            // Only the matching pending alert is cleared, but the page is told to dismiss this id
            // either way.
            if (id == alertId) {
                alertId = -1;
                alertCallback = null;
            }
            try {
                sendText(new JSONObject().put("t", "alertDismiss").put("id", id));
            } catch (Exception ignored) {
            }
        }

        @Override
        public Bundleable openMicrophone(Bundleable r) {
            // Decline mic access.
            return null;
        }
    };

    /**
     * Navigation events are only logged; trip updates are discarded.
     */
    private final INavigationHost.Stub navHost = new INavigationHost.Stub() {
        @Override
        public void navigationStarted() {
            AppState.log("Waze: navigation started");
        }

        @Override
        public void navigationEnded() {
            AppState.log("Waze: navigation ended");
        }

        @Override
        public void updateTrip(Bundleable trip) {
        }
    };

    /**
     * Reports the same content limit for every limit type and allows app-driven refresh.
     */
    private final IConstraintHost.Stub constraintHost = new IConstraintHost.Stub() {
        @Override
        public int getContentLimit(int contentLimitType) {
            return 6;
        }

        @Override
        public boolean isAppDrivenRefreshEnabled() {
            return true;
        }
    };

    /**
     * Reuses a running encoder, else builds one for the current mime and, if HEVC fails, tries
     * AVC; only with a working encoder does the app get a SurfaceContainer at the current size and
     * density.
     */
    private void giveSurface(ISurfaceCallback callback) {
        synchronized (encoderLock) {
            try {
                if (encoder != null || setupEncoder(mime)
                        || (HEVC.equals(mime) && setupEncoder(AVC))) {
                    SurfaceContainer sc = new SurfaceContainer(encoderSurface, width, height, DPI);
                    callback.onSurfaceAvailable(Bundleable.create(sc), noop());
                    rendered = true;
                    AppState.setWazeVerified(context);
                    // Declare the usable part of the window.
                    Rect usable = visibleArea;
                    // visibleArea may already hold a narrower area set before the surface existed.
                    callback.onVisibleAreaChanged(usable, noop());
                    callback.onStableAreaChanged(usable, noop());
                } else {
                    AppState.log("Waze: this phone has no usable video encoder");
                    sendText(new JSONObject().put("t", "status")
                            .put("text", "This phone can't encode video for the car."));
                }
            } catch (Exception e) {
                AppState.log("Waze: surface error " + e);
            }
        }
    }

    // ---- hardware encode: input Surface -> AVC/HEVC encoder ----

    private final Object encoderLock = new Object();

    /** Codec name for the session lines ("H.264" or "HEVC"). */
    public String codecName() {
        // Follows mime, which changes only once an encoder has started.
        return HEVC.equals(mime) ? "HEVC" : "H.264";
    }

    /** Ask the encoder for a keyframe. */
    public void requestKeyframe() {
        // Asks the running encoder for a sync frame now, so a viewer need not wait for the
        // periodic keyframe.
        MediaCodec e = encoder;
        if (e == null) return;
        try {
            Bundle b = new Bundle();
            b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            e.setParameters(b);
        } catch (Exception ignored) {
        }
    }

    /**
     * Callers already hold encoderLock; taking it again here just re-enters the monitor.
     */
    private boolean setupEncoder(String mime) {
        synchronized (encoderLock) {
            // The start rate is the cap for the codec being built, e.g. hevcCapBps for video/hevc;
            // encoderFormat reads it.
            startBitrate = HEVC.equals(mime) ? hevcCapBps : avcCapBps;
            // Rate control: monitor the realized rate against the cap.
            guard = monitorCap ? new BitrateGuard(startBitrate, 150_000) : null;
            try {
                try {
                    encoder = MediaCodec.createEncoderByType(mime);
                    encoder.configure(encoderFormat(mime, true), null, null,
                            MediaCodec.CONFIGURE_FLAG_ENCODE);
                } catch (Exception unsupported) {
                    // An encoder may reject the profile/level. Fall back to a bare
                    // format rather than break the stream.
                    if (encoder != null) encoder.release();
                    // A fresh codec instance, since the one that failed configure was released.
                    encoder = MediaCodec.createEncoderByType(mime);
                    encoder.configure(encoderFormat(mime, false), null, null,
                            MediaCodec.CONFIGURE_FLAG_ENCODE);
                }
                // Persistent input surface: the Surface handed to Waze can outlive
                // this encoder and be rebound to the next one, so codec swaps don't
                // need a new surface.
                if (encoderSurface == null) {
                    try {
                        // A persistent surface has to be attached to the configured codec before
                        // start().
                        encoderSurface = MediaCodec.createPersistentInputSurface();
                        encoder.setInputSurface(encoderSurface);
                        persistentSurface = true;
                    } catch (Exception e) {
                        if (encoderSurface != null) encoderSurface.release();
                        encoderSurface = encoder.createInputSurface();
                        persistentSurface = false; // encoder won't take a persistent surface
                    }
                } else {
                    encoder.setInputSurface(encoderSurface);
                }
                encoder.start();
                // mime changes only after start() succeeds.
                this.mime = mime;
                // The old codec's config must not be put in front of this codec's keyframes; the
                // new encoder's first output fills it again.
                videoConfig = null;
                currentBitrate = startBitrate;
                BitrateGuard g = guard;
                // Set before the drain thread starts so its loop condition holds on the first
                // check.
                encoderRunning = true;
                final MediaCodec e = encoder;
                // The thread keeps its own codec reference, so a later encoder field change
                // doesn't redirect it.
                drainThread = new Thread(() -> drainLoop(e), "waze-video");
                drainThread.start();
                AppState.log("Waze: " + (HEVC.equals(mime) ? "HEVC" : "H.264 High")
                        + " encoder ready (" + (startBitrate / 1000) + " kbps"
                        + (g != null ? " cap, VBR monitored" : "") + ")");
                return true;
            } catch (Exception e) {
                AppState.log("Waze: " + mime + " encoder unavailable (" + e + ")");
                // A persistent surface is kept, because the app may still hold it and the next
                // attempt binds it; a non-persistent one belonged to the failed codec and is
                // dropped.
                releaseEncoder(!persistentSurface);
                return false;
            }
        }
    }

    /** Format for the encoder; with highProfile, HEVC Main / AVC High at level 4.1. */
    private MediaFormat encoderFormat(String mime, boolean highProfile) {
        // Uses the current width and height, so a resize must update them before the encoder is
        // built.
        MediaFormat f = MediaFormat.createVideoFormat(mime, width, height);
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        f.setInteger(MediaFormat.KEY_BIT_RATE, startBitrate);
        f.setInteger(MediaFormat.KEY_FRAME_RATE, WAZE_FPS);
        // At 60 fps and 30 s the periodic keyframe comes every 1800 frames; others come from
        // requestKeyframe.
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, SAFETY_KEYFRAME_SECONDS);
        // VBR until fallBackToCbr, CBR from then on.
        f.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode);
        if (highProfile && HEVC.equals(mime)) {
            f.setInteger(MediaFormat.KEY_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.HEVCProfileMain);
            f.setInteger(MediaFormat.KEY_LEVEL,
                    MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41);
        } else if (highProfile) {
            f.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
            f.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel41);
        }
        return f;
    }

    // VBR fallback: disable the monitor and switch to CBR. With a persistent surface
    // the encoder is rebuilt in CBR; otherwise only the guard is dropped.
    private void fallBackToCbr() {
        synchronized (encoderLock) {
            // Runs at most once: after monitorCap goes false, later calls return here and
            // setupEncoder builds no guard.
            if (!monitorCap || encoder == null) return;
            AppState.log("Waze: VBR can't stay under the cap here; switching to CBR");
            monitorCap = false;
            bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
            // Rebuilding without a persistent surface would take away the surface the app draws
            // into, so CBR applies only when a resize next builds an encoder.
            if (!persistentSurface) { guard = null; return; }
            String cur = mime;
            // Keeps the surface and rebuilds the same codec in CBR, falling back to AVC.
            releaseEncoder(false);
            if (!setupEncoder(cur) && !setupEncoder(AVC))
                AppState.log("Waze: no video encoder after CBR switch");
        }
    }

    // Swap to the viewer's preferred codec. No-op when unchanged or when no encoder
    // is up yet; needs a persistent surface.
    private void switchCodec(String wanted) {
        synchronized (encoderLock) {
            if (encoder == null || wanted.equals(mime)) return;
            if (!persistentSurface) {
                AppState.log("Waze: this phone can't swap encoders; staying on " + mime);
                return;
            }
            releaseEncoder(false); // keep Waze's surface alive
            // If the wanted codec fails, AVC is tried so the surface keeps an encoder behind it.
            if (!setupEncoder(wanted) && !setupEncoder(AVC))
                AppState.log("Waze: no video encoder after switching");
        }
    }

    /**
     * Runs on its encoder's own thread until releaseEncoder clears encoderRunning or the codec
     * throws. It copies every output buffer, keeps config buffers in videoConfig, and while
     * streaming feeds each frame to the stats, the bitrate guard and the listener.
     */
    private void drainLoop(MediaCodec enc) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (encoderRunning) {
            int index;
            try {
                // Finite timeout so the loop re-checks encoderRunning.
                index = enc.dequeueOutputBuffer(info, 10_000);
            } catch (Exception e) {
                if (encoderRunning) AppState.log("Waze: encoder drain error " + e);
                return;
            }
            // Negative indexes are the codec's info codes such as try-again-later and
            // output-format-changed; none carries data.
            if (index < 0) continue; // no output yet or a format/buffer change
            try {
                ByteBuffer buf = enc.getOutputBuffer(index);
                if (buf != null && info.size > 0) {
                    // Limiting the buffer to this frame makes get() copy exactly info.size bytes,
                    // and the copy lets the buffer be released right away.
                    buf.position(info.offset);
                    buf.limit(info.offset + info.size);
                    int nalSize = info.size;
                    byte[] nal = new byte[nalSize];
                    buf.get(nal);
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    boolean keyframe = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                    if (config) {
                        // Config is stored, never sent by itself; it rides on the next keyframe.
                        videoConfig = nal;
                    } else if (streaming) {
                        countStats(nalSize, keyframe);
                        // Rate-control observation while the guard is active.
                        BitrateGuard g = guard;
                        if (g != null) {
                            long now = SystemClock.uptimeMillis();
                            int target = g.onFrame(nalSize, keyframe, now);
                            if (target > 0) setBitrate(target);
                            if (g.cannotHold(now)) {
                                // Dropped here so later frames skip the check; the rebuild runs on
                                // the worker because releaseEncoder joins this very thread.
                                guard = null;
                                worker.execute(this::fallBackToCbr);
                            }
                        }
                        // Keyframes go out with the codec config prepended.
                        if (keyframe && videoConfig != null) {
                            // A 30-byte config and a 50,000-byte keyframe go out as one
                            // 50,030-byte array flagged as a keyframe.
                            byte[] withConfig = new byte[videoConfig.length + nalSize];
                            System.arraycopy(videoConfig, 0, withConfig, 0, videoConfig.length);
                            System.arraycopy(nal, 0, withConfig, videoConfig.length, nalSize);
                            listener.onVideo(withConfig, true);
                        } else {
                            listener.onVideo(nal, keyframe);
                        }
                    }
                }
                // Released whether or not the frame was sent, so the codec never runs out of
                // output buffers.
                enc.releaseOutputBuffer(index, false);
            } catch (Exception e) {
                if (encoderRunning) AppState.log("Waze: encoder output error " + e);
                return;
            }
        }
    }

    // Throughput and per-frame accounting while streaming, so the realized rate can be
    // compared against the cap; logged every STATS_MS.
    private void countStats(int n, boolean keyframe) {
        // A gap of over 5 s since the last counted frame starts a new window, so pauses in
        // streaming don't dilute the averages.
        long now = SystemClock.uptimeMillis();
        if (now - statsLast > 5_000) { // stream restarted: fresh window
            statsSince = now;
            keyBytes = deltaBytes = 0;
            keyCount = deltaCount = 0;
        }
        statsLast = now;
        if (keyframe) { keyCount++; keyBytes += n; }
        else { deltaCount++; deltaBytes += n; }
        long span = now - statsSince;
        if (span < STATS_MS) return;
        long total = keyBytes + deltaBytes;
        // 7.5 MB in 30 s logs 7,500,000 * 8 / 30 / 1e6 = 2.00 Mbps; total includes this frame's
        // nonzero size, so the percentage never divides by zero.
        AppState.log(String.format(Locale.US,
                "Video %ds %s: %.2f Mbps (asked %d kbps), %.1f fps, "
                        + "keyframes %d \u00d7 %.1f KB = %d%%, other %d \u00d7 %.1f KB",
                span / 1000, HEVC.equals(mime) ? "HEVC" : "H.264 High",
                total * 8d / (span / 1000d) / 1e6, currentBitrate / 1000,
                (keyCount + deltaCount) / (span / 1000d),
                keyCount, keyBytes / 1024.0 / Math.max(1, keyCount),
                Math.round(keyBytes * 100d / total),
                deltaCount, deltaBytes / 1024.0 / Math.max(1, deltaCount)));
        // The next window starts at this frame.
        statsSince = now;
        keyBytes = deltaBytes = 0;
        keyCount = deltaCount = 0;
    }

    /** The latest codec config buffer, prepended to each keyframe. */
    private volatile byte[] videoConfig;

    /**
     * Full release used by stop(): encoder, drain thread and surface.
     */
    private void releaseEncoder() {
        releaseEncoder(true);
    }

    private void releaseEncoder(boolean dropSurface) {
        synchronized (encoderLock) {
            // Cleared first so the drain loop exits within one 10 ms dequeue wait; nulling encoder
            // makes setBitrate and requestKeyframe see no codec.
            encoderRunning = false;
            MediaCodec e = encoder;
            encoder = null;
            // drainLoop takes no encoderLock, so joining it while this lock is held does not wait
            // on the lock.
            Thread drain = drainThread;
            drainThread = null;
            // Join the drain thread before stop()/release(), so it isn't still
            // reading from the codec being torn down.
            if (drain != null) try { drain.join(500); } catch (InterruptedException ignored) {}
            if (e != null) {
                // Each step's failure is ignored so release() still runs after a failed stop().
                try { e.stop(); } catch (Exception ignored) {}
                try { e.release(); } catch (Exception ignored) {}
            }
            // dropSurface = false on a codec-only swap: keep encoderSurface alive so the
            // Surface already handed to Waze stays valid for the next encoder.
            if (dropSurface && encoderSurface != null) {
                try { encoderSurface.release(); } catch (Exception ignored) {}
                encoderSurface = null;
            }
        }
    }

    // ---- call plumbing: calls whose results come back as Bundleables ----

    private interface Call {
        void invoke(IOnDoneCallback cb) throws Exception;
    }

    /**
     * Makes the callback-style Car App calls blocking: it invokes c with a one-shot callback,
     * waits up to 10 s, then returns the unwrapped response or throws. A late reply after the
     * timeout is dropped, and onFailure becomes an Exception carrying the failure payload.
     */
    private static Object call(Call c) throws Exception {
        // Slot 0 holds the response and slot 1 an error; the latch's countDown happens-before
        // await returns, so plain writes are visible to the waiting thread.
        Object[] result = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        c.invoke(new IOnDoneCallback.Stub() {
            @Override
            public void onSuccess(Bundleable response) {
                try {
                    result[0] = response != null ? response.get() : null;
                } catch (Throwable t) {
                    result[1] = new Exception(t);
                }
                done.countDown();
            }

            @Override
            public void onFailure(Bundleable response) {
                Object failure;
                try {
                    failure = response != null ? response.get() : null;
                } catch (Throwable t) {
                    failure = t;
                }
                result[1] = new Exception("failure: " + failure);
                done.countDown();
            }
        });
        // The timeout is reported as an exception, so callers like connect() stop at that step.
        if (!done.await(10, TimeUnit.SECONDS)) throw new Exception("timeout");
        if (result[1] != null) throw (Exception) result[1];
        return result[0];
    }

    /**
     * For calls whose reply isn't needed: success and failure are both ignored.
     */
    private static IOnDoneCallback noop() {
        return new IOnDoneCallback.Stub() {
            @Override
            public void onSuccess(Bundleable response) {
            }

            @Override
            public void onFailure(Bundleable response) {
            }
        };
    }

    /**
     * Pins v into [lo, hi]: clamp(3.0, 4/3, 2.4) is 2.4 and clamp(1.0, 4/3, 2.4) is 4/3.
     */
    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

}
