// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app.model;

import java.util.List;

/** A search box with its actions. */
public final class SearchTemplate implements Template {
    private final String initialSearchText;
    private final List<Action> actions;
    private final SearchCallbackDelegate searchCallbackDelegate;

    public SearchTemplate(String initialSearchText, List<Action> actions,
            SearchCallbackDelegate searchCallbackDelegate) {
        this.initialSearchText = initialSearchText;
        this.actions = actions;
        this.searchCallbackDelegate = searchCallbackDelegate;
    }

    public String getInitialSearchText() {
        return initialSearchText;
    }

    public List<Action> getActions() {
        return actions;
    }

    public SearchCallbackDelegate getSearchCallbackDelegate() {
        return searchCallbackDelegate;
    }
}
