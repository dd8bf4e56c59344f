/*
 * Binds to a package's car app service, asks for its app info, sends a handshake at the lower of
 * its latest API level and 7, and sorts the reply into a Result. run must be called off the main
 * thread: the connection callback is delivered there, so blocking on it would hold the latch until
 * the timeout. The await helper turns each callback-style binder call into a blocking result array
 * that answer and failureOf read. The binding is released in finally on every path.
 */
package com.weldetec.phone.waze;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.car.app.AppInfo;
import androidx.car.app.FailureResponse;
import androidx.car.app.HandshakeInfo;
import androidx.car.app.ICarApp;
import androidx.car.app.IOnDoneCallback;
import androidx.car.app.serialization.Bundleable;

import com.weldetec.phone.AppState;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Checks whether Waze's car app service accepts a handshake from this package.
 */
public final class WazeCheck {

    public enum Result {
        /** Waze accepted our handshake. */
        ACCEPTED,
        /** Waze refused the handshake. */
        REJECTED,
        /** No Waze, or it could not be reached or gave another answer. */
        UNKNOWN
    }

    private static final ComponentName WAZE =
            new ComponentName("com.waze", "com.waze.car_lib.WazeCarAppService");

    private WazeCheck() {
    }

    public static Result run(Context context) {
        Context app = context.getApplicationContext();
        CountDownLatch bound = new CountDownLatch(1);
        // Single-element arrays let the anonymous callbacks hand back values; countDown before
        // await makes the write visible to this thread.
        IBinder[] host = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                host[0] = service;
                bound.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("androidx.car.app.CarAppService").setComponent(WAZE);

        try {
            // BIND_AUTO_CREATE starts the service if it is not already running.
            if (!app.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                // Waze is not installed or does not offer the service.
                return Result.UNKNOWN;
            }
            if (!bound.await(10, TimeUnit.SECONDS)) {
                return Result.UNKNOWN;
            }

            ICarApp carApp = ICarApp.Stub.asInterface(host[0]);
            // answer throws if getAppInfo reports a failure, which lands in the catch below and
            // returns UNKNOWN.
            int latest = ((AppInfo) answer(cb -> carApp.getAppInfo(cb))).getLatestCarAppApiLevel();
            // Hand-shake at Waze's latest API level, capped at the level WazeSession advertises.
            int level = Math.min(latest, WazeSession.API_LEVEL);

            Object refusal = failureOf(cb -> carApp.onHandshakeCompleted(
                    Bundleable.create(new HandshakeInfo(app.getPackageName(), level)), cb));

            // No failure value means onSuccess ran, whatever its payload was.
            if (refusal == null) {
                return Result.ACCEPTED;
            }
            AppState.log("Waze check: handshake refused (" + refusal + ")");
            // Only a FailureResponse with error type 4 counts as REJECTED; any other failure,
            // including the string or Throwable that await may store, is UNKNOWN.
            return refusal instanceof FailureResponse
                    && ((FailureResponse) refusal).getErrorType() == 4
                    ? Result.REJECTED : Result.UNKNOWN;
        } catch (Exception exception) {
            AppState.log("Waze check: couldn't check (" + exception + ")");
            return Result.UNKNOWN;
        } finally {
            // unbindService is called on every path, including after bindService returned false,
            // and any exception it raises is ignored.
            try {
                app.unbindService(connection);
            } catch (Exception ignored) {
            }
        }
    }

    /** The value of a call that is expected to succeed. */
    private static Object answer(Call call) throws Exception {
        Object[] outcome = await(call);
        if (outcome[1] != null) {
            throw new Exception("failure: " + outcome[1]);
        }
        return outcome[0];
    }

    /** The failure of a call, or {@code null} when it succeeded. */
    private static Object failureOf(Call call) throws Exception {
        return await(call)[1];
    }

    /**
     * Returns {success value, failure value}. A success whose payload cannot be unpacked leaves
     * both slots null, which failureOf reads as success. A failure with no payload stores the
     * string "failure", and one whose payload cannot be unpacked stores the Throwable, so a
     * failure is never reported as null.
     */
    private static Object[] await(Call call) throws Exception {
        Object[] outcome = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        call.invoke(new IOnDoneCallback.Stub() {
            @Override
            public void onSuccess(Bundleable result) {
                try {
                    outcome[0] = result != null ? result.get() : null;
                } catch (Throwable ignored) {
                }
                done.countDown();
            }

            @Override
            public void onFailure(Bundleable failure) {
                try {
                    outcome[1] = failure != null ? failure.get() : "failure";
                } catch (Throwable e) {
                    outcome[1] = e;
                }
                done.countDown();
            }
        });
        // The callback arrives on a binder thread; giving up after 10 seconds with an exception
        // keeps a silent service from blocking the caller forever.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new Exception("Waze did not answer");
        }
        return outcome;
    }

    private interface Call {
        void invoke(IOnDoneCallback callback) throws Exception;
    }
}
