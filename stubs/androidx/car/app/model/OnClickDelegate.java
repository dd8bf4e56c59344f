// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app.model;

import androidx.car.app.OnDoneCallback;

/** Sends a click to the code that registered it. */
public interface OnClickDelegate {
    void sendClick(OnDoneCallback callback);
}
