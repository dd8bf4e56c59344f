// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app.constraints;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Binder interface; Stub.asInterface hands back the object behind a binder of this process. */
public interface IConstraintHost extends IInterface {
    int getContentLimit(int contentLimitType) throws RemoteException;

    boolean isAppDrivenRefreshEnabled() throws RemoteException;

    abstract class Stub extends Binder implements IConstraintHost {
        static final String DESCRIPTOR = "androidx.car.app.constraints.IConstraintHost";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IConstraintHost asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IConstraintHost) return (IConstraintHost) local;
            throw new IllegalArgumentException("not a " + DESCRIPTOR + " binder: " + binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
