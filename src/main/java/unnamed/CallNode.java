package unnamed;

/**
 * name(args): a call of a script function by name. A function defined later is handed over by
 * the runner when its definition runs; inside o.name(args) the node only carries the name and
 * arguments for the native.
 */
public final class CallNode extends Node {
    public final String name;
    public final int nameHash;
    public final Node[] args;
    /**
     * volatile, so a function set through deliver is visible to evaluate on any thread.
     */
    private volatile ScriptFunction function;

    public CallNode(int line, Node[] args, Node nameNode, ScriptRunner ctx) {
        super(19);
        this.args = args;
        this.name = nameNode.toString();
        this.nameHash = this.name.hashCode();
        // May be null while no definition is known. deliver fills it in later, and until then
        // evaluate throws with the name.
        this.function = ctx.findHandler(this.name, this);
    }

    public final void deliver(ScriptFunction f) {
        this.function = f;
    }

    public final Object evaluate(ScriptRunner r) {
        ScriptFunction f = this.function;
        if (f == null) {
            throw new IllegalArgumentException(this.name);
        }
        return f.invoke(r, null, this.args);
    }
}
