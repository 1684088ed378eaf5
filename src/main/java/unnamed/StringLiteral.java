package unnamed;

/**
 * A script string; it is its own value and equals another string of the same text.
 */
public final class StringLiteral extends Node {
    private final String text;

    public StringLiteral(int line, String text) {
        super(1);
        this.text = text;
    }

    public StringLiteral(String text) {
        this(0, text);
    }

    /**
     * A string evaluates to itself, so the node also serves as its runtime value.
     */
    public final Object evaluate(ScriptRunner r) {
        return this;
    }

    public final boolean equals(Object o) {
        return (o instanceof StringLiteral || o instanceof String) && this.text.equals(o.toString());
    }

    /**
     * Hashes the text alone, so it matches equals for two strings of the same text.
     */
    public final int hashCode() {
        return this.text.hashCode();
    }

    public final String toString() {
        return this.text;
    }
}
