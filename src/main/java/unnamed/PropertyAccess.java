/*
 * Reads a named property by evaluating the object, then branching on its runtime type: the
 * toServer table, an array's length, or an error.
 */
package unnamed;

import java.util.Vector;

import uclient.Main.UMidlet;

/**
 * object.name: a value set on toServer, or an array's length.
 */
public final class PropertyAccess extends Node {
    public final Node property;
    public final Node object;

    public PropertyAccess(int line, Node property, Node object) {
        super(22);
        this.property = property;
        this.object = object;
    }

    public final Object evaluate(ScriptRunner r) {
        Object o = this.object.evaluate(r);
        String name = this.property.toString();
        if (o instanceof ServerFunctions) {
            Object v = ((ServerFunctions) o).getTable().get(name);
            // A name never set on toServer reads as the script null rather than a Java null.
            return v != null ? v : NullValue.INSTANCE;
        }
        if (o instanceof Vector && name.equals("length")) {
            // Any other property name on an array falls through to the exception below.
            return UMidlet.boxInteger(((Vector) o).size());
        }
        throw new IllegalArgumentException(name);
    }
}
