/*
 * Sets a property on the toServer object by storing the evaluated value in its table under the
 * property's text, and yields that value.
 */
package unnamed;

/**
 * object.name = value; only toServer takes properties, which the server reads from its table.
 */
public final class PropertyAssignment extends Node {
    private final Node object;
    private final Node property;
    private final Node value;

    public PropertyAssignment(int line, Node object, Node property, Node value) {
        super(28);
        this.object = object;
        this.property = property;
        this.value = value;
    }

    public final Object evaluate(ScriptRunner r) {
        Object o = this.object.evaluate(r);
        // The object's type is checked before the value is evaluated, so a bad target throws
        // without running the right side's side effects.
        if (!(o instanceof ServerFunctions)) {
            throw new IllegalArgumentException(this.property.toString());
        }
        Object v = this.value.evaluate(r);
        ((ServerFunctions) o).getTable().put(this.property.toString(), v);
        return v;
    }
}
