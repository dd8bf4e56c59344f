// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app.navigation.model;

import androidx.car.app.model.Action;
import androidx.car.app.model.Template;
import java.util.List;

/** A map screen with its action strips. */
public final class NavigationTemplate implements Template {
    private final List<Action> actions;
    private final List<Action> mapActions;
    private final PanModeDelegate panModeDelegate;

    public NavigationTemplate(List<Action> actions, List<Action> mapActions,
            PanModeDelegate panModeDelegate) {
        this.actions = actions;
        this.mapActions = mapActions;
        this.panModeDelegate = panModeDelegate;
    }

    public List<Action> getActions() {
        return actions;
    }

    public List<Action> getMapActions() {
        return mapActions;
    }

    public PanModeDelegate getPanModeDelegate() {
        return panModeDelegate;
    }
}
