// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app.model;

/** A standard or custom colour. */
public final class CarColor {
    public static final int TYPE_CUSTOM = 0;
    public static final int TYPE_DEFAULT = 1;
    public static final int TYPE_PRIMARY = 2;
    public static final int TYPE_SECONDARY = 3;
    public static final int TYPE_RED = 4;
    public static final int TYPE_GREEN = 5;
    public static final int TYPE_BLUE = 6;
    public static final int TYPE_YELLOW = 7;

    private final int type;
    private final int color;
    private final int colorDark;

    public CarColor(int type, int color, int colorDark) {
        this.type = type;
        this.color = color;
        this.colorDark = colorDark;
    }

    public int getType() {
        return type;
    }

    public int getColor() {
        return color;
    }

    public int getColorDark() {
        return colorDark;
    }
}
