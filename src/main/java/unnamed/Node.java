package unnamed;

/**
 * A compiled script node; the type code tells the compiler and the statements what kind it is.
 */
public abstract class Node {
    /**
     * Each subclass constructor sets it, e.g. 19 for CallNode and 30 for IndexAccess.
     */
    public int type;

    public Node(int type) {
        this.type = type;
    }

    public abstract Object evaluate(ScriptRunner r);
}
