package unnamed;

/**
 * object.name(args): a native method; the object gets the arguments unevaluated.
 */
public final class MethodCall extends Node {
    private final CallNode call;
    private final Node object;

    public MethodCall(int line, Node call, Node object, ScriptRunner ctx) {
        super(20);
        this.call = (CallNode) call;
        this.object = object;
        // A method is no function call: it waits for no definition.
        ctx.removeHandler(this.call);
    }

    public final Object evaluate(ScriptRunner r) {
        // A value that is not Scriptable throws ClassCastException. The name hash is computed
        // once, when the CallNode is built.
        return ((Scriptable) this.object.evaluate(r)).invoke(r, this.call.name, this.call.nameHash, this.call.args);
    }
}
