package unnamed;

import uclient.Main.UMidlet;

/**
 * The conditional "condition ? a : b", written as a statement such as x = c ? a : b; only the
 * chosen operand is evaluated.
 */
public final class TernaryStatement extends Node {
    private Node condition;
    private Node whenTrue;
    private Node whenFalse;

    /** The operands arrive last first. */
    public TernaryStatement(int lineNumber, Node whenFalse, Node whenTrue, Node condition) {
        super(38);
        this.condition = condition;
        this.whenTrue = whenTrue;
        this.whenFalse = whenFalse;
    }

    public final Object evaluate(ScriptRunner r) {
        // Only a result equal to UMidlet.TRUE_BOOL selects whenTrue. Any other result, null
        // included, selects whenFalse.
        return UMidlet.TRUE_BOOL.equals(this.condition.evaluate(r)) ? this.whenTrue.evaluate(r) : this.whenFalse.evaluate(r);
    }
}
