/*
 * LoopStatement runs a for-style loop over script nodes: init once, then the body statements and
 * step for as long as the condition evaluates to TRUE_BOOL.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class LoopStatement extends Node {
    private Node init;
    private Node condition;
    private Node step;
    private Node[] body;

    public LoopStatement(int line, Node body, Node step, Node condition, Node init) {
        super(31);
        this.init = init;
        this.condition = condition;
        this.step = step;
        // A block node of type 26 is flattened into its statement array; any other node becomes a
        // one-element body.
        if (body.type == 26) {
            this.body = ((BlockStatement) body).statements;
            return;
        }
        this.body = new Node[1];
        this.body[0] = body;
    }

    @Override
    public final Object evaluate(ScriptRunner interpreter) {
        try {
            this.init.evaluate(interpreter);
            // Any value that does not equal TRUE_BOOL, including null, ends the loop.
            while (UMidlet.TRUE_BOOL.equals(this.condition.evaluate(interpreter))) {
                for (int i = 0; i < this.body.length; i++) {
                    this.body[i].evaluate(interpreter);
                }
                this.step.evaluate(interpreter);
            }
        } catch (RuntimeException ex) {
            // A break signal ends the loop quietly and evaluate returns null; other exceptions are
            // rethrown.
            if (!ControlFlow.isBreak(ex)) {
                throw ex;
            }
        }
        return null;
    }
}
