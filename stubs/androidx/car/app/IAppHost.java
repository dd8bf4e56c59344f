// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.location.Location;
import androidx.car.app.serialization.Bundleable;

/** Binder interface; Stub.asInterface hands back the object behind a binder of this process. */
public interface IAppHost extends IInterface {
    void invalidate() throws RemoteException;

    void showToast(CharSequence text, int duration) throws RemoteException;

    void setSurfaceCallback(ISurfaceCallback callback) throws RemoteException;

    void sendLocation(Location location) throws RemoteException;

    void showAlert(Bundleable alert) throws RemoteException;

    void dismissAlert(int id) throws RemoteException;

    Bundleable openMicrophone(Bundleable request) throws RemoteException;

    abstract class Stub extends Binder implements IAppHost {
        static final String DESCRIPTOR = "androidx.car.app.IAppHost";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppHost asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAppHost) return (IAppHost) local;
            throw new IllegalArgumentException("not a " + DESCRIPTOR + " binder: " + binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
