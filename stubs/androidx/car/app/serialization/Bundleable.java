// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app.serialization;

/** Carries one object across the car-app calls. */
public final class Bundleable {
    private final Object value;

    private Bundleable(Object value) {
        this.value = value;
    }

    public static Bundleable create(Object value) {
        return new Bundleable(value);
    }

    public Object get() {
        return value;
    }
}
