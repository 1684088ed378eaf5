package unnamed;

/**
 * global = value; stores into the name's slot, which every script of the runner shares.
 */
public final class NameAssignment extends Node {
    private final Slot target;
    private final Node value;

    public NameAssignment(int line, Node target, Node value) {
        super(27);
        // The target must be a Slot node, or construction throws ClassCastException.
        this.target = (Slot) target;
        this.value = value;
    }

    public final Object evaluate(ScriptRunner r) {
        Object v = this.value.evaluate(r);
        this.target.value = v;
        return v;
    }
}
