/*
 * Evaluates a while loop: the condition is checked again before every pass, and only a value equal
 * to UMidlet.TRUE_BOOL continues it; a break thrown from the body ends the loop, which yields
 * null.
 */
package unnamed;

import uclient.Main.UMidlet;

/**
 * while (condition) { body }; a break ends it.
 */
public final class WhileStatement extends Node {
    private Node condition;
    private Node[] body;

    public WhileStatement(int line, Node body, Node condition) {
        super(37);
        this.condition = condition;
        // A block node (type 26) gives its own statements; any other node becomes a one-element
        // body.
        if (body.type == 26) {
            this.body = ((BlockStatement) body).statements;
        } else {
            this.body = new Node[] {body};
        }
    }

    public final Object evaluate(ScriptRunner r) {
        try {
            while (UMidlet.TRUE_BOOL.equals(this.condition.evaluate(r))) {
                for (int i = 0; i < this.body.length; i++) {
                    this.body[i].evaluate(r);
                }
            }
        } catch (RuntimeException ex) {
            if (!ControlFlow.isBreak(ex)) {
                throw ex;
            }
        }
        return null;
    }
}
