package unnamed;

/**
 * break: ends the innermost for or while loop.
 */
public final class ControlFlow extends Node {
    /**
     * One shared instance, which isBreak recognises by identity. An equal message on another
     * exception does not count.
     */
    private static final RuntimeException BREAK = new RuntimeException("break");

    public ControlFlow(int line) {
        super(35);
    }

    public final Object evaluate(ScriptRunner r) {
        throw BREAK;
    }

    public static boolean isBreak(RuntimeException ex) {
        return ex == BREAK;
    }
}
