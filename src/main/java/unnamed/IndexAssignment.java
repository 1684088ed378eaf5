/*
 * Writes into a script array through the array and index nodes of an IndexAccess target. It
 * evaluates the array, then the index, then the value.
 */
package unnamed;

import java.util.Vector;

/**
 * array[index] = value; the index must lie inside the array.
 */
public final class IndexAssignment extends Node {
    private final IndexAccess target;
    private final Node value;

    public IndexAssignment(int line, Node target, Node value) {
        super(29);
        // The constructor throws ClassCastException unless the left side is an IndexAccess.
        this.target = (IndexAccess) target;
        this.value = value;
    }

    public final Object evaluate(ScriptRunner r) {
        Vector v = (Vector) this.target.array.evaluate(r);
        int i = ((Integer) this.target.index.evaluate(r)).intValue();
        Object o = this.value.evaluate(r);
        v.setElementAt(o, i);
        // The stored value is also the expression's result, so the assignment can be nested in a
        // larger expression.
        return o;
    }
}
