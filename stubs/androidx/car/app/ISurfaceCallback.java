// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.graphics.Rect;
import androidx.car.app.serialization.Bundleable;

/** Binder interface; Stub.asInterface hands back the object behind a binder of this process. */
public interface ISurfaceCallback extends IInterface {
    void onSurfaceAvailable(Bundleable surfaceContainer, IOnDoneCallback callback) throws RemoteException;

    void onSurfaceDestroyed(Bundleable surfaceContainer, IOnDoneCallback callback) throws RemoteException;

    void onVisibleAreaChanged(Rect area, IOnDoneCallback callback) throws RemoteException;

    void onStableAreaChanged(Rect area, IOnDoneCallback callback) throws RemoteException;

    void onClick(float x, float y) throws RemoteException;

    void onScroll(float dx, float dy) throws RemoteException;

    void onFling(float velocityX, float velocityY) throws RemoteException;

    void onScale(float focusX, float focusY, float scaleFactor) throws RemoteException;

    abstract class Stub extends Binder implements ISurfaceCallback {
        static final String DESCRIPTOR = "androidx.car.app.ISurfaceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISurfaceCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISurfaceCallback) return (ISurfaceCallback) local;
            throw new IllegalArgumentException("not a " + DESCRIPTOR + " binder: " + binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
