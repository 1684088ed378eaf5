package unnamed;

/**
 * The script's null: one shared instance, equal to itself and to a Java null.
 */
public final class NullValue extends Node {
    /**
     * The constructor is private, so this is the only instance and a reference check against it is
     * exact.
     */
    public static final NullValue INSTANCE = new NullValue();

    private NullValue() {
        super(2);
    }

    public final Object evaluate(ScriptRunner r) {
        return this;
    }

    public final boolean equals(Object o) {
        return o == this || o == null;
    }

    public final int hashCode() {
        return 0;
    }

    public final String toString() {
        return "null";
    }
}
