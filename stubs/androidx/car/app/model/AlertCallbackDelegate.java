// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app.model;

import androidx.car.app.OnDoneCallback;

/** Tells an alert's owner that it was cancelled. */
public interface AlertCallbackDelegate {
    void sendCancel(int reason, OnDoneCallback callback);
}
