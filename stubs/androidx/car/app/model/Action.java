// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app.model;

/** A button of a template. */
public final class Action {
    public static final int TYPE_CUSTOM = 1;
    public static final int TYPE_APP_ICON = 65538;
    public static final int TYPE_BACK = 65539;
    public static final int TYPE_PAN = 65540;

    private final int type;
    private final CarText title;
    private final CarIcon icon;
    private final OnClickDelegate onClickDelegate;

    public Action(int type, CarText title, CarIcon icon, OnClickDelegate onClickDelegate) {
        this.type = type;
        this.title = title;
        this.icon = icon;
        this.onClickDelegate = onClickDelegate;
    }

    public int getType() {
        return type;
    }

    public CarText getTitle() {
        return title;
    }

    public CarIcon getIcon() {
        return icon;
    }

    public OnClickDelegate getOnClickDelegate() {
        return onClickDelegate;
    }
}
