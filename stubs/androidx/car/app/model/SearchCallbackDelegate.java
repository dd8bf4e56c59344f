// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app.model;

import androidx.car.app.OnDoneCallback;

/** Sends search text to the code that registered it. */
public interface SearchCallbackDelegate {
    void sendSearchTextChanged(String text, OnDoneCallback callback);

    void sendSearchSubmitted(String text, OnDoneCallback callback);
}
