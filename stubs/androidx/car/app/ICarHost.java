// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.content.Intent;

/** Binder interface; Stub.asInterface hands back the object behind a binder of this process. */
public interface ICarHost extends IInterface {
    void startCarApp(Intent intent) throws RemoteException;

    IBinder getHost(String type) throws RemoteException;

    void finish() throws RemoteException;

    abstract class Stub extends Binder implements ICarHost {
        static final String DESCRIPTOR = "androidx.car.app.ICarHost";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICarHost asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICarHost) return (ICarHost) local;
            throw new IllegalArgumentException("not a " + DESCRIPTOR + " binder: " + binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
