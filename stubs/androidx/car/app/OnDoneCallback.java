// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app;

/** Answer to a delegate call. */
public interface OnDoneCallback {
    default void onSuccess(Object response) {
    }

    default void onFailure(Object response) {
    }
}
