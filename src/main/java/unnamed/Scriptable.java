package unnamed;

/**
 * A native object scripts call methods on; the arguments arrive unevaluated.
 */
public interface Scriptable {
    /**
     * The shown implementations switch on nameHash and resolve args themselves.
     */
    Object invoke(ScriptRunner r, String name, int nameHash, Node[] args);
}
