package unnamed;

/**
 * A function local (a name starting with '_'): a slot of the function's current frame.
 */
public final class LocalVariable extends Node {
    public final ScriptFunction scope;
    public final int index;
    private final String name;

    public LocalVariable(int line, ScriptFunction scope, int index, String name) {
        super(24);
        this.scope = scope;
        this.index = index;
        this.name = name;
    }

    public final Object evaluate(ScriptRunner r) {
        // Reads the frame current at evaluation time, not the one active when the node was
        // compiled.
        return this.scope.locals[this.index];
    }

    /**
     * Gives the source name. CallNode reads its name from a name node through toString.
     */
    public final String toString() {
        return this.name;
    }
}
