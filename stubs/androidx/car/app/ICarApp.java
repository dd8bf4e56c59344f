// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.content.Intent;
import android.content.res.Configuration;

/** Binder interface; Stub.asInterface hands back the object behind a binder of this process. */
public interface ICarApp extends IInterface {
    void getAppInfo(IOnDoneCallback callback) throws RemoteException;

    void onHandshakeCompleted(androidx.car.app.serialization.Bundleable handshakeInfo, IOnDoneCallback callback) throws RemoteException;

    void onAppCreate(ICarHost host, Intent intent, Configuration configuration, IOnDoneCallback callback) throws RemoteException;

    void onAppStart(IOnDoneCallback callback) throws RemoteException;

    void onAppResume(IOnDoneCallback callback) throws RemoteException;

    void onAppPause(IOnDoneCallback callback) throws RemoteException;

    void onAppStop(IOnDoneCallback callback) throws RemoteException;

    void getManager(String type, IOnDoneCallback callback) throws RemoteException;

    void onConfigurationChanged(Configuration configuration, IOnDoneCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements ICarApp {
        static final String DESCRIPTOR = "androidx.car.app.ICarApp";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICarApp asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICarApp) return (ICarApp) local;
            throw new IllegalArgumentException("not a " + DESCRIPTOR + " binder: " + binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
