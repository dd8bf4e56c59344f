// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Binder interface; Stub.asInterface hands back the object behind a binder of this process. */
public interface IAppManager extends IInterface {
    void getTemplate(IOnDoneCallback callback) throws RemoteException;

    void onBackPressed(IOnDoneCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IAppManager {
        static final String DESCRIPTOR = "androidx.car.app.IAppManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppManager asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAppManager) return (IAppManager) local;
            throw new IllegalArgumentException("not a " + DESCRIPTOR + " binder: " + binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
