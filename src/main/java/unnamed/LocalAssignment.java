/*
 * Stores a value into a slot of its function's locals array and yields that value, so assignments
 * can chain.
 */
package unnamed;

/**
 * _local = value; gives the value.
 */
public final class LocalAssignment extends Node {
    private final ScriptFunction scope;
    private final int index;
    private final Node value;

    public LocalAssignment(int line, ScriptFunction scope, int index, Node value) {
        super(25);
        this.scope = scope;
        this.index = index;
        this.value = value;
    }

    public final Object evaluate(ScriptRunner r) {
        // The value is evaluated before the store, so an expression reading the same local sees
        // its old value.
        Object v = this.value.evaluate(r);
        this.scope.locals[this.index] = v;
        return v;
    }
}
