/*
 * Evaluates each child statement in array order and discards each statement's value.
 */
package unnamed;

/**
 * A { ... } block; runs its statements in order.
 */
public final class BlockStatement extends Node {
    public Node[] statements;

    public BlockStatement(int line, Node[] statements) {
        super(26);
        this.statements = statements;
    }

    public final Object evaluate(ScriptRunner r) {
        for (int i = 0; i < this.statements.length; ++i) {
            this.statements[i].evaluate(r);
        }
        // A block yields no value. A ReturnSignal or break thrown by a child is not caught here,
        // so it ends the loop early and passes outward.
        return null;
    }
}
