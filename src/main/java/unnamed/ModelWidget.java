/*
 * Base for widgets that keep a public TextLayout model, set when they are built.
 */
package unnamed;

public abstract class ModelWidget extends Widget {
    public TextLayout model;

    public ModelWidget(TextLayout model) {
        this.model = model;
    }
}
