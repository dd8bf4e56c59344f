// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import androidx.car.app.serialization.Bundleable;

/** Binder interface; Stub.asInterface hands back the object behind a binder of this process. */
public interface IOnDoneCallback extends IInterface {
    void onSuccess(Bundleable response) throws RemoteException;

    void onFailure(Bundleable response) throws RemoteException;

    abstract class Stub extends Binder implements IOnDoneCallback {
        static final String DESCRIPTOR = "androidx.car.app.IOnDoneCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOnDoneCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IOnDoneCallback) return (IOnDoneCallback) local;
            throw new IllegalArgumentException("not a " + DESCRIPTOR + " binder: " + binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
