package unnamed;

/**
 * return expression; (a bare return has the null node as its expression).
 */
public final class ReturnNode extends Node {
    public Node expression;

    public ReturnNode(int line, Node expression) {
        super(36);
        this.expression = expression;
    }

    public final Object evaluate(ScriptRunner r) {
        // The value is evaluated here, then carried out by the exception.
        throw new ReturnSignal(this.expression.evaluate(r));
    }
}
