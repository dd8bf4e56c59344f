// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app.model;

/** The reply to getTemplate. */
public final class TemplateWrapper {
    private final Template template;

    public TemplateWrapper(Template template) {
        this.template = template;
    }

    public Template getTemplate() {
        return template;
    }
}
