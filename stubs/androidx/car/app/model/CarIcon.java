// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app.model;

import androidx.core.graphics.drawable.IconCompat;

/** An icon with an optional tint. */
public final class CarIcon {
    public static final int TYPE_CUSTOM = 1;
    public static final int TYPE_BACK = 3;

    private final int type;
    private final IconCompat icon;
    private final CarColor tint;

    public CarIcon(int type, IconCompat icon, CarColor tint) {
        this.type = type;
        this.icon = icon;
        this.tint = tint;
    }

    public int getType() {
        return type;
    }

    public IconCompat getIcon() {
        return icon;
    }

    public CarColor getTint() {
        return tint;
    }
}
