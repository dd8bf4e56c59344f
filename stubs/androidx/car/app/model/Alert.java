// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app.model;

/** An alert card over the template. */
public final class Alert {
    private final int id;
    private final CarText title;
    private final AlertCallbackDelegate callbackDelegate;

    public Alert(int id, CarText title, AlertCallbackDelegate callbackDelegate) {
        this.id = id;
        this.title = title;
        this.callbackDelegate = callbackDelegate;
    }

    public int getId() {
        return id;
    }

    public CarText getTitle() {
        return title;
    }

    public AlertCallbackDelegate getCallbackDelegate() {
        return callbackDelegate;
    }
}
