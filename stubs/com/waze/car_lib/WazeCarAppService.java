/*
 * Stand-in for Waze's car-app service (the Waze app can't be had here), written for this project:
 * a plain car app that answers a head unit's binder calls. It shows a map (NavigationTemplate)
 * with a Search action, a SearchTemplate while searching, an alert when a destination is chosen,
 * and draws a simple moving map on the surface it is given. Not Waze.
 */
package com.waze.car_lib;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.Surface;

import androidx.car.app.AppInfo;
import androidx.car.app.FailureResponse;
import androidx.car.app.HandshakeInfo;
import androidx.car.app.IAppHost;
import androidx.car.app.IAppManager;
import androidx.car.app.ICarApp;
import androidx.car.app.ICarHost;
import androidx.car.app.IOnDoneCallback;
import androidx.car.app.ISurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Action;
import androidx.car.app.model.Alert;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.CarText;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.Template;
import androidx.car.app.model.TemplateWrapper;
import androidx.car.app.navigation.INavigationHost;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.serialization.Bundleable;
import androidx.core.graphics.drawable.IconCompat;

import java.util.List;

public final class WazeCarAppService extends Service {
    /**
     * Waze's CAR_LIB_VALIDATE_HOST_CONNECTIONS setting: while true, handshakes from hosts that
     * aren't known car hosts are refused (error type 4). The setup guide has the user turn it off.
     */
    public static volatile boolean validateHostConnections = true;

    @Override
    public IBinder onBind(Intent intent) {
        return new CarApp();
    }

    private static final class CarApp extends ICarApp.Stub {
        private volatile IAppHost appHost;
        private volatile INavigationHost navHost;
        private volatile boolean searching, panning, running;
        private volatile String query = "", destination;
        private volatile Surface surface;
        private volatile int width, height;
        private volatile float x, y, zoom = 1;
        private Thread painter;

        @Override
        public void getAppInfo(IOnDoneCallback cb) {
            ok(cb, new AppInfo(7, "Waze stand-in 1.0"));
        }

        @Override
        public void onHandshakeCompleted(Bundleable info, IOnDoneCallback cb) {
            String host = ((HandshakeInfo) info.get()).getHostPackageName();
            if (validateHostConnections) fail(cb, new FailureResponse(4, "host " + host + " is not allowed"));
            else ok(cb, null);
        }

        @Override
        public void onAppCreate(ICarHost host, Intent intent, Configuration configuration, IOnDoneCallback cb) {
            try {
                appHost = IAppHost.Stub.asInterface(host.getHost("app"));
                navHost = INavigationHost.Stub.asInterface(host.getHost("navigation"));
                appHost.setSurfaceCallback(surfaceCallback);
                ok(cb, null);
            } catch (Exception e) {
                fail(cb, e.toString());
            }
        }

        @Override
        public void onAppStart(IOnDoneCallback cb) {
            ok(cb, null);
        }

        @Override
        public void onAppResume(IOnDoneCallback cb) {
            running = true;
            ok(cb, null);
        }

        @Override
        public void onAppPause(IOnDoneCallback cb) {
            running = false;
            ok(cb, null);
        }

        @Override
        public void onAppStop(IOnDoneCallback cb) {
            surface = null;
            ok(cb, null);
        }

        @Override
        public void getManager(String type, IOnDoneCallback cb) {
            if ("app".equals(type)) ok(cb, appManager);
            else fail(cb, "no manager " + type);
        }

        @Override
        public void onConfigurationChanged(Configuration configuration, IOnDoneCallback cb) {
            ok(cb, null);
        }

        private final IAppManager.Stub appManager = new IAppManager.Stub() {
            @Override
            public void getTemplate(IOnDoneCallback cb) {
                ok(cb, new TemplateWrapper(template()));
            }

            @Override
            public void onBackPressed(IOnDoneCallback cb) {
                searching = false;
                invalidate();
                ok(cb, null);
            }
        };

        private Template template() {
            if (searching) {
                return new SearchTemplate(query, List.of(new Action(Action.TYPE_BACK, null, null, null)),
                        new androidx.car.app.model.SearchCallbackDelegate() {
                            @Override
                            public void sendSearchTextChanged(String text, androidx.car.app.OnDoneCallback done) {
                                query = text;
                                done.onSuccess(null);
                            }

                            @Override
                            public void sendSearchSubmitted(String text, androidx.car.app.OnDoneCallback done) {
                                query = text;
                                chooseDestination(text);
                                done.onSuccess(null);
                            }
                        });
            }
            Bitmap glass = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
            glass.eraseColor(Color.WHITE);
            Action search = new Action(Action.TYPE_CUSTOM, new CarText("Search"),
                    new CarIcon(CarIcon.TYPE_CUSTOM, IconCompat.createWithBitmap(glass),
                            new CarColor(CarColor.TYPE_BLUE, 0, 0)),
                    done -> {
                        searching = true;
                        invalidate();
                        done.onSuccess(null);
                    });
            Action where = new Action(Action.TYPE_CUSTOM,
                    new CarText(destination == null ? "No destination" : "Driving to " + destination), null, null);
            return new NavigationTemplate(List.of(search, where), List.of(new Action(Action.TYPE_PAN, null, null, null)),
                    (on, done) -> {
                        panning = on;
                        done.onSuccess(null);
                    });
        }

        /** Leaves search, asks the driver by an alert, and starts navigating unless it is cancelled. */
        private void chooseDestination(String text) {
            searching = false;
            destination = text;
            try {
                appHost.showAlert(Bundleable.create(new Alert(1, new CarText("Drive to " + text + "?"),
                        (reason, done) -> {
                            destination = null;
                            invalidate();
                            done.onSuccess(null);
                        })));
                navHost.navigationStarted();
            } catch (Exception ignored) {
                // The host is gone.
            }
            invalidate();
        }

        private void invalidate() {
            try {
                appHost.invalidate();
            } catch (Exception ignored) {
                // The host is gone.
            }
        }

        private final ISurfaceCallback.Stub surfaceCallback = new ISurfaceCallback.Stub() {
            @Override
            public void onSurfaceAvailable(Bundleable container, IOnDoneCallback cb) {
                SurfaceContainer sc = (SurfaceContainer) container.get();
                width = sc.getWidth();
                height = sc.getHeight();
                surface = sc.getSurface();
                startPainting();
                ok(cb, null);
            }

            @Override
            public void onSurfaceDestroyed(Bundleable container, IOnDoneCallback cb) {
                surface = null;
                ok(cb, null);
            }

            @Override
            public void onVisibleAreaChanged(Rect area, IOnDoneCallback cb) {
                ok(cb, null);
            }

            @Override
            public void onStableAreaChanged(Rect area, IOnDoneCallback cb) {
                ok(cb, null);
            }

            @Override
            public void onClick(float cx, float cy) {
                x = cx;
                y = cy;
                try {
                    appHost.showToast("Map tapped at " + (int) cx + "," + (int) cy, 0);
                } catch (Exception ignored) {
                    // The host is gone.
                }
            }

            @Override
            public void onScroll(float dx, float dy) {
                x -= dx;
                y -= dy;
            }

            @Override
            public void onFling(float velocityX, float velocityY) {
            }

            @Override
            public void onScale(float focusX, float focusY, float scaleFactor) {
                zoom *= scaleFactor;
            }
        };

        /** Draws the map about ten times a second while a surface is held. */
        private synchronized void startPainting() {
            if (painter != null && painter.isAlive()) return;
            painter = new Thread(() -> {
                Paint paint = new Paint();
                while (surface != null) {
                    Surface s = surface;
                    try {
                        if (running && s.isValid()) {
                            Canvas c = s.lockCanvas(null);
                            c.drawColor(searching ? Color.rgb(30, 41, 59) : Color.rgb(220, 232, 210));
                            paint.setColor(destination != null ? Color.rgb(37, 99, 235) : Color.rgb(234, 88, 12));
                            c.drawCircle(x == 0 ? width / 2f : x, y == 0 ? height / 2f : y, 12 * zoom, paint);
                            s.unlockCanvasAndPost(c);
                        }
                        Thread.sleep(100);
                    } catch (Exception e) {
                        return;
                    }
                }
            }, "waze-painter");
            painter.start();
        }
    }

    private static void ok(IOnDoneCallback cb, Object value) {
        try {
            cb.onSuccess(value == null ? null : Bundleable.create(value));
        } catch (Exception ignored) {
            // The host is gone.
        }
    }

    private static void fail(IOnDoneCallback cb, Object reason) {
        try {
            cb.onFailure(Bundleable.create(reason));
        } catch (Exception ignored) {
            // The host is gone.
        }
    }
}
