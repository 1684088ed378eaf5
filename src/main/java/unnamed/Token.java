package unnamed;

/**
 * A token of the script compiler: an operator, a marker or an operand. For a number (type 38)
 * the value is kept in precedence.
 */
public final class Token {
    public final int type;
    public final int precedence;
    public final String text;
    /** Commas counted so far in an array literal. */
    public int argCount;

    public Token(int type, int precedence) {
        this(null, type, precedence);
    }

    /**
     * Names and strings use precedence 65535. For a number, the parsed int value is stored here
     * instead.
     */
    public Token(String text, int type, int precedence) {
        this.text = text;
        this.type = type;
        this.precedence = precedence;
    }
}
