/*
 * Reads one element of a script array: the array expression is evaluated first, then the index.
 */
package unnamed;

import java.util.Vector;

/**
 * array[index]; arrays are the Vectors util.initArray makes.
 */
public final class IndexAccess extends Node {
    final Node index;
    final Node array;

    public IndexAccess(int line, Node index, Node array) {
        super(30);
        this.index = index;
        this.array = array;
    }

    public final Object evaluate(ScriptRunner r) {
        Vector v = (Vector) this.array.evaluate(r);
        // The index must evaluate to an Integer; an index outside 0 to size-1 makes elementAt
        // throw.
        return v.elementAt(((Integer) this.index.evaluate(r)).intValue());
    }
}
