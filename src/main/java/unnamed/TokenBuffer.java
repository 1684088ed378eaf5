package unnamed;

/**
 * The compiler's word reader. It collects the characters of a word or a string and turns them
 * into operand tokens (names, numbers, strings) or keywords: if, else, for, while, function,
 * return, break, define (define NAME = expression; puts the expression in for NAME when
 * compiling) and the conditional "c ? a : b". It also tracks whether an operand stands just
 * before the current character, which tells a call from a grouping paren and a minus from a
 * negation.
 */
public final class TokenBuffer {
    private final ScriptCompiler compiler;
    private char[] chars = new char[32];
    private int length = 0;
    /** An operand stands just before the current character. */
    private boolean operand = false;
    /** That operand is no name, so a '(' after it opens a grouping paren. */
    private boolean notName = false;
    /** "function" was read and no name followed yet. */
    private boolean functionPending = false;

    public TokenBuffer(ScriptCompiler compiler) {
        this.compiler = compiler;
    }

    /**
     * The buffer doubles when full (32, 64, 128 and so on), so a word of any length fits.
     */
    public final void append(char ch) {
        if (this.length == this.chars.length) {
            char[] bigger = new char[this.length * 2];
            System.arraycopy(this.chars, 0, bigger, 0, this.length);
            this.chars = bigger;
        }
        this.chars[this.length++] = ch;
    }

    public final int length() {
        return this.length;
    }

    /**
     * Kind 1 ends a string literal. Kind 0 ends a word at an operator; it returns whether an
     * operand stands just before and clears that state.
     */
    public final boolean flush(int kind) {
        if (kind == 1) {
            // An empty string was put out by the compiler already.
            if (this.length > 0) {
                // Type 1 with precedence 65535 marks a string operand. take() interns its text
                // through the compiler's cache.
                this.emit(new Token(this.take(), 1, 65535));
            }
            this.markOperand();
            // A value has now followed any pending return, so the return stops waiting for one.
            ScriptCompiler.setAwaitingReturnValue(this.compiler, false);
            return true;
        }
        if (this.length > 0) {
            this.readWord();
        } else {
            this.finishStatements();
        }
        if (this.functionPending) {
            // "function(" without a name: the function gets the name "function".
            this.functionPending = false;
            this.emit(new Token("function", 0, 65535));
            this.operand = true;
            this.notName = false;
        }
        // Reading the flag also clears it, so a second flush in a row reports no operand.
        boolean result = this.operand;
        this.operand = false;
        return result;
    }

    /** Ends a word at whitespace; the operand state stays for the next character. */
    public final boolean flushWord(int kind, boolean unused) {
        if (this.length > 0) {
            this.readWord();
        }
        return this.operand;
    }

    /** Ends a word at '{'; nothing before a block is an operand. */
    public final void markBlockStart() {
        if (this.length > 0) {
            this.readWord();
        } else {
            this.finishStatements();
        }
        this.operand = false;
    }

    /** A ')' or ']' closed an operand. */
    public final void markOperand() {
        this.operand = true;
        this.notName = true;
    }

    public static boolean followsNonName(TokenBuffer buffer) {
        return buffer.notName;
    }

    private String take() {
        // Interning makes equal words share one String instance.
        String text = ScriptCompiler.getCache(this.compiler).intern(new String(this.chars, 0, this.length));
        this.length = 0;
        return text;
    }

    /** '?' and ':' end a word without a space, so a word may hold several parts. */
    private void readWord() {
        String word = this.take();
        int start = 0;
        for (int i = 0; i < word.length(); ++i) {
            char ch = word.charAt(i);
            if (ch == '?' || ch == ':') {
                // For example, "a?b:c" is read as the parts "a", "?", "b", ":", "c". An empty part
                // between adjacent marks is skipped.
                if (i > start) {
                    this.readPart(word.substring(start, i));
                }
                this.readPart(ch == '?' ? "?" : ":");
                start = i + 1;
            }
        }
        if (start < word.length()) {
            // A word without '?' or ':' is passed whole, with no substring copy.
            this.readPart(start == 0 ? word : word.substring(start));
        }
    }

    /** A statement token waiting after ';' or '}' ends unless an else follows. */
    private void finishStatements() {
        if (ScriptCompiler.isStatementWaiting(this.compiler)) {
            ScriptCompiler.popOperatorsAbove(this.compiler, 20);
            ScriptCompiler.clearStatementWaiting(this.compiler, false);
        }
    }

    private void readPart(String word) {
        // else is checked before finishStatements, which would otherwise end the waiting if first.
        if (ScriptCompiler.isStatementWaiting(this.compiler) && word.equals("else")) {
            // The finished if becomes an if-else.
            ScriptCompiler.replaceTop(this.compiler, ScriptCompiler.tokIfElse);
            ScriptCompiler.clearStatementWaiting(this.compiler, false);
            this.operand = false;
            return;
        }
        this.finishStatements();
        this.operand = false;
        this.notName = true;
        if (word.equals("if")) {
            // The keywords before '(' count as an operand, so the '(' is taken for their statement.
            ScriptCompiler.setExpectingIf(this.compiler, true);
            this.operand = true;
        } else if (word.equals("for")) {
            ScriptCompiler.setExpectingFor(this.compiler, true);
            this.operand = true;
        } else if (word.equals("while")) {
            ScriptCompiler.setExpectingWhile(this.compiler, true);
            this.operand = true;
        } else if (word.equals("function")) {
            ScriptCompiler.setExpectingFunction(this.compiler, true);
            // The next name clears functionPending. If an operator comes first, flush names the
            // function "function".
            this.functionPending = true;
        } else if (word.equals("return")) {
            ScriptCompiler.getOperatorStack(this.compiler).push(ScriptCompiler.tokReturn);
            ScriptCompiler.setAwaitingReturnValue(this.compiler, true);
        } else if (word.equals("break")) {
            this.emit(ScriptCompiler.tokBreak);
        } else if (word.equals("define")) {
            ScriptCompiler.setAssignPending(this.compiler, true);
        } else if (word.equals("?")) {
            // '?' and ':' both pop the operators above 36 first. '?' then pushes the conditional,
            // while ':' only pops.
            ScriptCompiler.popOperatorsAbove(this.compiler, 36);
            ScriptCompiler.getOperatorStack(this.compiler).push(ScriptCompiler.tokConditional);
        } else if (word.equals(":")) {
            ScriptCompiler.popOperatorsAbove(this.compiler, 36);
        } else if (!word.equals("else")) {
            char[] text = word.toCharArray();
            // isNumericLiteral returns 1 for decimal and 2 for hex; anything else is a name. The
            // parsed int goes into the token's precedence, so "0x10" becomes 16.
            int number = ScriptCompiler.isNumericLiteral(text, text.length);
            if (number == 1) {
                this.emit(new Token(null, 38, ScriptCompiler.parseDecimal(this.compiler, text, text.length)));
            } else if (number == 2) {
                this.emit(new Token(null, 38, ScriptCompiler.parseHex(this.compiler, text, text.length)));
            } else {
                // Only a name clears notName, so a '(' after it opens a call. The name also fills
                // a pending function.
                this.emit(new Token(word, 0, 65535));
                this.notName = false;
                this.functionPending = false;
            }
            this.operand = true;
            ScriptCompiler.setAwaitingReturnValue(this.compiler, false);
        }
    }

    private void emit(Token token) {
        ScriptCompiler.getOutput(this.compiler).addElement(token);
    }
}
