// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app.navigation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import androidx.car.app.serialization.Bundleable;

/** Binder interface; Stub.asInterface hands back the object behind a binder of this process. */
public interface INavigationHost extends IInterface {
    void navigationStarted() throws RemoteException;

    void navigationEnded() throws RemoteException;

    void updateTrip(Bundleable trip) throws RemoteException;

    abstract class Stub extends Binder implements INavigationHost {
        static final String DESCRIPTOR = "androidx.car.app.navigation.INavigationHost";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INavigationHost asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof INavigationHost) return (INavigationHost) local;
            throw new IllegalArgumentException("not a " + DESCRIPTOR + " binder: " + binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
