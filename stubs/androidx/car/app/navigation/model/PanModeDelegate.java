// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app.navigation.model;

import androidx.car.app.OnDoneCallback;

/** Tells a navigation template that pan mode changed. */
public interface PanModeDelegate {
    void sendPanModeChanged(boolean isInPanMode, OnDoneCallback callback);
}
