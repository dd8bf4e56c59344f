// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app.model;

/** A text shown in a template. */
public final class CarText {
    private final CharSequence text;

    public CarText(CharSequence text) {
        this.text = text;
    }

    public CharSequence toCharSequence() {
        return text;
    }

    @Override
    public String toString() {
        return String.valueOf(text);
    }
}
