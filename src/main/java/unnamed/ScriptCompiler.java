/*
 * Compiles script source text into an array of Node trees in two passes. compile scans the text
 * one character at a time and leaves words to a TokenBuffer. It turns operators, brackets and
 * separators into postfix Tokens with a shunting-yard operator stack, and the buffer reaches back
 * into this instance through the package-level static methods to read and set the same stacks and
 * statement flags. buildTree then folds the postfix output on a value stack into nodes, with
 * marker objects bounding argument lists, blocks and function scopes. A failure in either pass
 * yields an empty array, and compile drops its stacks, cache and symbol table references when it
 * finishes.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import uclient.Main.UMidlet;

/**
 * Token types below 100 are operators or statements that can sit on the operator stack. Types 101
 * to 105 stand for ',', ';', ')', ']' and '}' and only pop operators. Tokens with precedence 65535
 * are markers added straight to the output.
 */
public final class ScriptCompiler {
    /**
     * Token for plus operator (+).
     */
    private final static Token tokPlus =
            new Token(2, 80);

    /**
     * Token for minus operator (-).
     */
    private final static Token tokMinus =
            new Token(3, 80);

    /**
     * Token for multiply operator (*).
     */
    private final static Token tokMultiply =
            new Token(4, 90);

    /**
     * Token for divide operator (/).
     */
    private final static Token tokDivide =
            new Token(5, 90);

    /**
     * Token for modulo operator (%).
     */
    private final static Token tokModulo =
            new Token(6, 90);

    /**
     * Token for assignment operator (=).
     */
    private final static Token tokAssign =
            new Token(7, 35);

    /**
     * Token for greater-than operator (&gt;).
     */
    private final static Token tokGreater =
            new Token(8, 60);

    /**
     * Token for less-than operator (&lt;).
     */
    private final static Token tokLess =
            new Token(9, 60);

    /**
     * Token for logical NOT operator (!).
     */
    private final static Token tokNot =
            new Token(10, 100);

    /**
     * Token for equality operator (==).
     */
    private final static Token tokEquals =
            new Token(11, 60);

    /**
     * Token for greater-than-or-equal operator (&gt;=).
     */
    private final static Token tokGreaterEqual =
            new Token(12, 60);

    /**
     * Token for less-than-or-equal operator (&lt;=).
     */
    private final static Token tokLessEqual =
            new Token(13, 60);

    /**
     * Token for inequality operator (!=).
     */
    private final static Token tokNotEqual =
            new Token(14, 60);

    /**
     * Token for logical AND operator (&amp;&amp;).
     */
    private final static Token tokAnd =
            new Token(15, 50);

    /**
     * Token for logical OR operator (||).
     */
    private final static Token tokOr =
            new Token(16, 40);

    /**
     * Token for the opening parenthesis of a call.
     */
    private final static Token tokCallParen =
            new Token(18, 20);

    /**
     * Token representing the call marker within expression evaluation.
     */
    private final static Token tokCallMark =
            new Token(36, 65535);

    /**
     * Pushed at the '(' that follows while expectingIf is set, with a grouping paren above it, so
     * the condition's ')' removes only the paren; buildTree folds type 19 with two popped operands
     * into an IfNode.
     */
    private final static Token tokIf =
            new Token(19, 20);

    /**
     * Type 20 builds an IfElseNode from three operands. Like the other statement tokens, a ';' or
     * '}' that finds it on top of the stack sets statementWaiting and skips the rest of the
     * separator handling.
     */
    public final static Token tokIfElse =
            new Token(20, 20);

    /**
     * Pushed with a grouping paren above it, as tokIf is; buildTree pops four operands for type 21
     * into a LoopStatement.
     */
    private final static Token tokFor =
            new Token(21, 20);

    /**
     * Type 39 becomes a TernaryStatement from three popped operands, built with the compiler's
     * lineNumber as its first argument.
     */
    public final static Token tokConditional =
            new Token(39, 20);

    /**
     * Token that builds a function from a new scope.
     */
    private final static Token tokFunction =
            new Token(22, 20);

    /**
     * Type 32 becomes a WhileStatement from two operands; the '}' that closes the loop body emits
     * it from the stack.
     */
    private final static Token tokWhile =
            new Token(32, 20);

    /**
     * Token for the dot (.) member-access operator.
     */
    private final static Token tokDot =
            new Token(23, 110);

    /**
     * Token for a grouping parenthesis.
     */
    private final static Token tokGroupParen =
            new Token(25, 20);

    /**
     * Token for the opening brace ({) of a block.
     */
    private final static Token tokOpenBrace =
            new Token(26, 0);

    /**
     * Token for the unary minus operator (-).
     */
    private final static Token tokNegate =
            new Token(27, 100);

    /**
     * Token for the increment operator (++).
     */
    private final static Token tokIncrement =
            new Token(28, 100);

    /**
     * Token for the decrement operator (--).
     */
    private final static Token tokDecrement =
            new Token(29, 100);

    /**
     * Type 30 turns into a ControlFlow node and takes no operand. Its precedence 30 equals that of
     * ';', so a following ';' pops it into the output.
     */
    public final static Token tokBreak =
            new Token(30, 30);

    /**
     * Type 31 becomes a ReturnNode around one popped operand. With precedence 30 it is emitted by
     * the ';' or '}' that ends the statement, after any "null" operand added while
     * awaitingReturnValue is set.
     */
    public final static Token tokReturn =
            new Token(31, 30);

    /**
     * Marker placed in the output that opens a new function scope.
     */
    private final static Token tokFunctionMark =
            new Token(34, 65535);

    /**
     * Marker placed in the output at the start of a block.
     */
    private final static Token tokBlockMark =
            new Token(35, 65535);

    /**
     * Token for an assignment that defines a name in the context.
     */
    private final static Token tokDefine =
            new Token(37, 35);

    /**
     * Cache from the context; cleared after compiling unless the script asks to keep it.
     */
    private Cache cache;

    /**
     * Symbol table mapping names to values.
     */
    private Hashtable symbolTable;

    /**
     * Output token sequence used during parsing.
     */
    private Vector output = new Vector();

    /**
     * Stack used during shunting yard conversion.
     */
    private Stack operatorStack = new Stack();

    /**
     * Marker object used in operand stack during expression evaluation.
     */
    private Object marker = new Object();

    /**
     * Source code string being compiled.
     */
    private String source;

    /**
     * Script runtime context for resolving names.
     */
    private ScriptRunner context;

    /**
     * True when currently parsing a line comment.
     */
    private boolean inLineComment = false;

    /**
     * True when currently parsing a string literal.
     */
    private boolean inStringLiteral = false;

    /**
     * Next '(' starts the statement of {@link #tokFunction}.
     */
    private boolean expectingFunction = false;

    /**
     * Next '(' starts the statement of {@link #tokIf}.
     */
    private boolean expectingIf = false;

    /**
     * Next '(' starts the statement of {@link #tokFor}.
     */
    private boolean expectingFor = false;

    /**
     * Next '(' starts the statement of {@link #tokWhile}.
     */
    private boolean expectingWhile = false;

    /**
     * When set, a null operand is emitted before ';' or '}'.
     */
    private boolean awaitingReturnValue = false;

    /**
     * When set, the next '=' becomes {@link #tokDefine}.
     */
    private boolean assignPending = false;

    /**
     * Set when ';' or '}' ends one of the statement tokens.
     */
    private boolean statementWaiting = false;

    /**
     * Nesting depth for curly braces used in compiled scripts.
     */
    private int braceDepth = 0;

    /**
     * Current line number.
     */
    private int lineNumber = 1;

    /**
     * True when a "save_cache" directive between '@' in a comment asks to keep the cache.
     */
    private boolean saveCacheFlag = false;

    /**
     * Constant node representing the numeric value 1.
     */
    private static Slot oneConstant =
            Slot.create(
                    UMidlet.boxInteger(1),
                    -1);

    /**
     * Shared by all compilers, like oneConstant; booleanConstant hands out this instance for each
     * name equal to the text of UMidlet.TRUE_BOOL.
     */
    private static Slot trueConstant =
            Slot.create(
                    UMidlet.TRUE_BOOL,
                    -1);

    /**
     * Counterpart of trueConstant for names equal to the text of UMidlet.FALSE_BOOL.
     */
    private static Slot falseConstant =
            Slot.create(
                    UMidlet.FALSE_BOOL,
                    -1);

    /**
     * Only records references. The cache and value map taken from the context here are the ones
     * compile later clears or drops, and resolveName adds new names straight into that value map.
     */
    public ScriptCompiler(
            String source,
            ScriptRunner context) {
        this.source = source;
        this.context = context;
        cache = context.getCache();
        symbolTable = context.getValueMap();
    }

    /**
     * Returns an empty array, never null, when source is null, when scanning throws, or when
     * buildTree fails. Operators follow shunting-yard rules: for "a+b*c", '+' pushes tokPlus, and
     * '*' at 90 pops nothing because 80 is lower. The final drain then pops '*' before '+', so b
     * and c are multiplied first. Equal precedence pops, so in "a-b-c" the second '-' emits the
     * first, giving left association.
     */
    public final Node[] compile() {
        if (source == null)
            return new Node[0];

        Node[] result = null;
        String text = source;
        char next;
        int totalLength = text.length();
        try {
            TokenBuffer buffer = new TokenBuffer(this);

            for (int position = 0; position < totalLength; position++) {
                char ch;

                // Carriage returns are dropped outright, so CRLF text counts each line once, on
                // its '\n'.
                if ((ch = text.charAt(position)) == '\r')
                    continue;

                // Inside a line comment each character is skipped except '\n', which ends the
                // comment and counts a line, and '@', which may open a directive.
                if (inLineComment) {
                    if (ch == '\n') {
                        inLineComment = false;
                        lineNumber++;
                    } else if (ch == '@') {
                        // The directive runs from one '@' to the next on the same line, and the
                        // loop resumes after the second '@'. Without a closing '@' on its line,
                        // the '@' is plain comment text.
                        int endIdx = text.indexOf('@', position + 1);
                        if (endIdx < 0 || text.lastIndexOf('\n', endIdx) > position)
                            continue;
                        String directive = text.substring(position + 1, endIdx);
                        position = endIdx;

                        // Only the exact text between the two '@' characters counts.
                        // "@save_cache@" keeps the cache, while "@ save_cache @" and any unknown
                        // directive are ignored.
                        if (directive.equals("save_cache"))
                            saveCacheFlag = true;
                    }
                } else if (!inStringLiteral && ch == '/' && text.charAt(position + 1) == '/')
                    inLineComment = true;
                else if (inStringLiteral) {
                    // The position > 0 test guards charAt(position - 1). A quote preceded by a
                    // backslash is appended like any other character and does not end the literal.
                    if (ch == '\'' && position > 0 && text.charAt(position - 1) != '\\') {
                        inStringLiteral = false;
                        if (buffer.length() == 0) {
                            // An empty literal leaves nothing in the buffer, so a type-1 token
                            // with empty text is added directly and buildTree still builds an
                            // empty StringLiteral for it.
                            output.addElement(new Token("", 1, 65535));
                        }
                        buffer.flush(1);
                    } else
                        buffer.append(ch);
                } else if (ch == '\'')
                    inStringLiteral = true;
                else if (ch == '\t' || ch == ' ') {
                    // Spaces and tabs only end the pending word and yield no token of their own.
                    buffer.flushWord(0,
                            false);
                } else if (ch == '\n') {
                    buffer.flushWord(0,
                            false);
                    // lineNumber advances both here and where a line comment ends at its '\n'.
                    lineNumber++;
                } else if (ch == '(') {
                    // flush runs before the expecting flags are read, so a word the buffer has
                    // just finished can set one of them through the static setters before this '('
                    // is classified. When flush returns false, the '(' can only be a grouping
                    // paren.
                    if (buffer.flush(0)) {
                        boolean afterNonName = TokenBuffer.followsNonName(buffer);

                        // Each flag is cleared as soon as its '(' is used, so only the first '('
                        // after it becomes the statement opener.
                        if (expectingIf) {
                            operatorStack.push(tokIf);
                            operatorStack.push(tokGroupParen);
                            expectingIf = false;
                        } else if (expectingFor) {
                            operatorStack.push(tokFor);
                            operatorStack.push(tokGroupParen);
                            expectingFor = false;
                        } else if (expectingFunction) {
                            // The function marker is written before the parameter list. In
                            // buildTree the new scope is therefore open while the parameters and
                            // body are resolved, and the list's ')' is dropped because it finds
                            // tokFunction on top.
                            operatorStack.push(tokFunction);
                            output.addElement(tokFunctionMark);
                            expectingFunction = false;
                        } else if (expectingWhile) {
                            // No grouping paren is pushed here, so the condition's ')' finds
                            // tokWhile on top, matches none of the ')' cases and is dropped.
                            operatorStack.push(tokWhile);
                            expectingWhile = false;
                        } else if (!afterNonName) {
                            // A '(' that followsNonName reports false for starts a call.
                            // tokCallParen waits on the stack while tokCallMark goes to the
                            // output, so buildTree knows where the arguments begin.
                            operatorStack.push(tokCallParen);
                            output.addElement(tokCallMark);
                        } else
                            operatorStack.push(tokGroupParen);
                    } else {
                        operatorStack.push(tokGroupParen);
                    }
                } else if (ch == '[') {
                    // '[' directly after an operand or an index token is index access (24), after
                    // higher-precedence operators are flushed. In any other position it starts an
                    // array literal (33), also with no operator on the stack.
                    if (!buffer.flush(0) && (peekOperator() == null || peekOperator().type != 24))
                        operatorStack.push(new Token(
                                null,
                                33,
                                20));
                    else {
                        // Operators of precedence 100 or more ('!', negation, '++', '--' and '.')
                        // are emitted first, so in "a.b[i]" the index applies to the result of
                        // a.b.
                        popOperatorsAbove(100);
                        operatorStack.push(new Token(
                                null,
                                24,
                                20));
                    }
                } else if (ch == '{') {
                    buffer.markBlockStart();
                    operatorStack.push(tokOpenBrace);
                    // The block marker lets buildTree gather every statement of the block.
                    // tokOpenBrace has precedence 0, so no call to popOperatorsAbove removes it;
                    // only the matching '}' or the final drain does.
                    output.addElement(tokBlockMark);
                    braceDepth++;
                } else {
                    // Characters given no precedence here are appended to the pending word, so
                    // letters, digits, '_' and any other unlisted character build names and
                    // numbers. Precedence runs from '}' at 10 and ',' ')' ']' ';' at 30, through
                    // '=' 35, '|' 40, '&' 50, comparisons 60, '+' '-' 80, '*' '/' '%' 90 and '!'
                    // 100, up to '.' at 110.
                    int precedence = -1;

                    switch (ch) {
                        case '*':
                        case '/':
                        case '%':
                            precedence = 90;
                            break;
                        case '+':
                        case '-':
                            precedence = 80;
                            break;
                        case '&':
                            precedence = 50;
                            break;
                        case '|':
                            precedence = 40;
                            break;
                        case '=':
                            precedence = 35;
                            break;
                        case '<':
                        case '>':
                            precedence = 60;
                            break;
                        case '!':
                            precedence = 100;
                            break;
                        case '.':
                            precedence = 110;
                            break;
                        case ',':
                        case ')':
                        case ']':
                        case ';':
                            precedence = 30;
                            break;
                        case '}':
                            precedence = 10;
                            break;
                        case '(':
                        case '[':
                            precedence = 20;
                            break;
                        default:
                            precedence = -1;
                    }

                    if (precedence != -1) {
                        int type = -1;

                        // Separators get types above 100, so the push step below skips them; they
                        // only pop operators and close brackets.
                        switch (ch) {
                            case '+':
                                type = 2;
                                break;
                            case '-':
                                type = 3;
                                break;
                            case '*':
                                type = 4;
                                break;
                            case '/':
                                type = 5;
                                break;
                            case '%':
                                type = 6;
                                break;
                            case '&':
                                type = 15;
                                break;
                            case '|':
                                type = 16;
                                break;
                            case '=':
                                type = 7;
                                break;
                            case '<':
                                type = 9;
                                break;
                            case '>':
                                type = 8;
                                break;
                            case '!':
                                type = 10;
                                break;
                            case '.':
                                type = 23;
                                break;
                            case '(':
                                type = 25;
                                break;
                            case '[':
                                type = 24;
                                break;
                            case '{':
                                type = 26;
                                break;
                            case ',':
                                type = 101;
                                break;
                            case ';':
                                type = 102;
                                break;
                            case ')':
                                type = 103;
                                break;
                            case ']':
                                type = 104;
                                break;
                            case '}':
                                type = 105;
                        }

                        // A '-' for which flush returns false becomes negation, type 27 at
                        // precedence 100, which binds tighter than '*' and '/'.
                        if (!buffer.flush(0) && type == 3) {
                            type = 27;
                            precedence = 100;
                        }

                        // The lookahead stops before the last character, so an operator in final
                        // position is always read as one character.
                        if (position < totalLength - 1) {
                            if ((next = text.charAt(position + 1))
                                    == '=') {
                                if (type == 9) {
                                    type = 13;
                                    precedence = 60;
                                    ++position;
                                }

                                if (type == 8) {
                                    type = 12;
                                    precedence = 60;
                                    ++position;
                                }

                                if (type == 10) {
                                    type = 14;
                                    precedence = 60;
                                    ++position;
                                }

                                // '==' is settled here, before the assignPending check below, so
                                // only a single '=' can become a define.
                                if (type == 7) {
                                    type = 11;
                                    precedence = 60;
                                    ++position;
                                }
                            } else if (next == '&'
                                    && type == 15) {
                                // The second '&' or '|' is only skipped. A single '&' or '|'
                                // already carries the AND or OR type, so both spellings compile
                                // alike.
                                type = 15;
                                precedence = 50;
                                position++;
                            } else if (next == '|'
                                    && type == 16) {
                                type = 16;
                                precedence = 40;
                                position++;
                            } else if (next == '+'
                                    && type == 2) {
                                // buildTree turns types 28 and 29 into an assignment of the
                                // operand plus or minus oneConstant back to the operand.
                                type = 28;
                                precedence = 100;
                                position++;
                            } else if (next == '-'
                                    && type == 3) {
                                type = 29;
                                precedence = 100;
                                position++;
                            }
                        }

                        // While a return still waits for its value, an explicit "null" operand is
                        // emitted before ';' or '}'. This gives the pending statement token a
                        // value to pop in buildTree.
                        if (awaitingReturnValue && (type == 102 || type == 105)) {
                            output.addElement(new Token(
                                    "null",
                                    0,
                                    65535));
                        }

                        // Each stacked operator with precedence at or above the new one is emitted
                        // first. The returned top is the operator that stopped the loop, and the
                        // checks below compare it with the separator. For "(a+b)", the ')' at 30
                        // pops '+' and stops at the grouping '(' at 20.
                        Token topOper = popOperatorsAbove(precedence);
                        if (topOper != null) {
                            // A ')' that meets a grouping '(' discards it; the group is an operand,
                            // so "(a) - b" subtracts. The continue skips the rest so the ')' is
                            // never pushed.
                            if (type == 103 && topOper.type == 25) {
                                operatorStack.pop();
                                buffer.markOperand();
                                continue;
                            } else if (type == 103 && topOper.type == 18) {
                                // A ')' that meets a call paren emits tokCallParen, so buildTree
                                // builds the call from everything after the call marker.
                                output.addElement(operatorStack.pop());
                                buffer.markOperand();
                                continue;
                            } else if (type == 103 && topOper.type == 22) {
                                // The parameter list's ')' finds tokFunction on top and is
                                // dropped. The function token stays until the '}' of its body
                                // emits it.
                                continue;
                            } else if (type == 104 && (topOper.type == 24 || topOper.type == 33)) {
                                // A ']' closes an index access or array literal by emitting it; as
                                // a separator, the ']' itself is never pushed.
                                output.addElement(operatorStack.pop());
                                buffer.markOperand();
                            }

                            if (type == 105) {
                                // The '}' pops its tokOpenBrace into the output, where buildTree
                                // turns it into a BlockStatement. The operator beneath the brace
                                // then becomes the one the statement checks examine.
                                output.addElement(operatorStack.pop());
                                braceDepth--;
                                topOper = peekOperator();

                                // With nothing under the brace, the block was at top level and
                                // there is no statement token to finish.
                                if (topOper == null)
                                    continue;
                            }

                            // ';' or '}' directly after a statement token (19, 20, 21 or 39) marks
                            // that token as waiting and is not pushed. The token stays on the stack
                            // for the buffer logic to finish.
                            if ((type == 102 || type == 105) &&
                                    (topOper.type == 19 ||
                                            topOper.type == 20 ||
                                            topOper.type == 21 ||
                                            topOper.type == 39)) {
                                statementWaiting = true;
                                continue;
                            } else if (type == 101 && topOper.type == 33)
                                topOper.argCount++;

                            // A '}' that ends the body of a function or while statement emits that
                            // statement right after the block.
                            if (type == 105 && (topOper.type == 22 || topOper.type == 32)) {
                                output.addElement(operatorStack.pop());
                            }
                        }

                        // assignPending is set through setAssignPending, and the first single '='
                        // after that consumes it and becomes type 37. In buildTree such a define
                        // stores the value in the context and leaves no node.
                        if (assignPending && type == 7) {
                            type = 37;
                            assignPending = false;
                        }

                        if (type < 100) {
                            switch (type) {
                                case 37:
                                    operatorStack.push(tokDefine);
                                    break;
                                case 2:
                                    operatorStack.push(tokPlus);
                                    break;
                                case 27:
                                    operatorStack.push(tokNegate);
                                    break;
                                case 28:
                                    operatorStack.push(tokIncrement);
                                    break;
                                case 29:
                                    operatorStack.push(tokDecrement);
                                    break;
                                case 3:
                                    operatorStack.push(tokMinus);
                                    break;
                                case 4:
                                    operatorStack.push(tokMultiply);
                                    break;
                                case 5:
                                    operatorStack.push(tokDivide);
                                    break;
                                case 6:
                                    operatorStack.push(tokModulo);
                                    break;
                                case 7:
                                    operatorStack.push(tokAssign);
                                    break;
                                case 8:
                                    operatorStack.push(tokGreater);
                                    break;
                                case 9:
                                    operatorStack.push(tokLess);
                                    break;
                                case 10:
                                    operatorStack.push(tokNot);
                                    break;
                                case 11:
                                    operatorStack.push(tokEquals);
                                    break;
                                case 12:
                                    operatorStack.push(tokGreaterEqual);
                                    break;
                                case 13:
                                    operatorStack.push(tokLessEqual);
                                    break;
                                case 14:
                                    operatorStack.push(tokNotEqual);
                                    break;
                                case 15:
                                    operatorStack.push(tokAnd);
                                    break;
                                case 16:
                                    operatorStack.push(tokOr);
                                    break;
                                case 23:
                                    operatorStack.push(tokDot);
                                    break;
                                default:
                                    operatorStack.push(new Token(ch + "", type, precedence));
                            }
                        }
                    } else
                        buffer.append(ch);
                }
            }

            // The last word is flushed and the remaining operators are drained in stack order, so
            // a statement still open at the end of the text reaches the output.
            buffer.flush(0);
            while (!operatorStack.empty()) {
                output.addElement(operatorStack.pop());
            }
        } catch (Exception e) {
            // Source that fails to tokenise compiles to nothing, as when the tree fails to build,
            // not to a program cut short at the failure.
            output.removeAllElements();
        }

        // A buildTree failure is swallowed and leaves result null, which becomes an empty array
        // below.
        try {
            result = buildTree();
        } catch (Exception e) {

        }

        // The working stacks are dropped after every run, successful or not.
        operatorStack = null;
        output = null;

        // The cache is cleared after failed runs too; only a save_cache directive in any comment
        // keeps it.
        if (!saveCacheFlag) {
            cache.clear();
        }
        cache = null;
        symbolTable = null;

        if (result == null)
            result = new Node[0];

        return result;
    }

    /**
     * Pops operators from the operator stack while their precedence is higher than or equal to the given priority.
     */
    private Token popOperatorsAbove(int level) {
        boolean continueLoop = true;
        while (!operatorStack.empty() && continueLoop) {
            if (((Token) operatorStack.peek()).precedence >= level) {
                Token token = (Token) operatorStack.pop();
                output.addElement(token);
            } else
                continueLoop = false;
        }
        // Returning the new top, or null for an empty stack, lets the caller see which operator
        // stopped the loop, such as the '(' that a ')' must match.
        if (!operatorStack.empty())
            return (Token) operatorStack.peek();
        else
            return null;
    }

    /**
     * Peeks at the top operator on the parsing operator stack
     *
     * @return the top operator or null if empty
     */
    private Token peekOperator() {
        if (!operatorStack.empty())
            return (Token) operatorStack.peek();
        else
            return null;
    }

    /**
     * Returns a cached {@link Slot} representing either true or false,
     * allowing reuse of constant boolean expressions within the tree
     *
     * @param value the boolean value to wrap (true or false)
     * @return the corresponding boolean constant node
     */
    private static Slot booleanConstant(boolean value) {
        return value ? trueConstant : falseConstant;
    }

    /**
     * Builds the syntax tree from the postfix token output.
     */
    private Node[] buildTree() {
        // Every failure in this pass ends in one exception that compile swallows, whether it comes
        // from an unknown token type, too few operands (EmptyStackException) or a marker cast to
        // Node (ClassCastException).
        try {
            Stack stack = new Stack();
            // scopeStack holds the ScriptFunction whose '_' locals are being resolved; token 34
            // pushes a new one and token 22 pops it.
            Stack scopeStack = new Stack();
            // The top-level scope is null. Names starting with '_' used outside any function
            // therefore fail in resolveName.
            scopeStack.push(null);

            try {
                int count = output.size();
                for (int i = 0; i < count; i++) {
                    Token token = (Token) output.elementAt(i);
                    switch (token.type) {
                        case 0:
                            // Names resolve against the innermost open function scope, which is
                            // null outside any function.
                            stack.push(resolveName(token, (ScriptFunction) scopeStack.peek()));
                            break;
                        case 1:
                            stack.push(new StringLiteral(0,
                                    token.text));
                            break;
                        case 6:
                            // Java evaluates constructor arguments left to right, so for each
                            // binary operator the first pop, the third argument, is the right-hand
                            // operand and the second pop is the left-hand one. For "a - b", the
                            // postfix a b - gives BinaryOperation(14, 0, b, a). Token types and
                            // BinaryOperation codes are separate numberings: '+' is token 2 but
                            // code 13.
                            stack.push(new BinaryOperation(17, 0,
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        case 5:
                            stack.push(new BinaryOperation(16, 0,
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        case 4:
                            stack.push(new BinaryOperation(15, 0,
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        case 3:
                            stack.push(new BinaryOperation(14, 0,
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        case 2:
                            stack.push(new BinaryOperation(13, 0,
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        case 9:
                            stack.push(new BinaryOperation(5, 0,
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        case 8:
                            stack.push(new BinaryOperation(7, 0,
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        case 11:
                            stack.push(new BinaryOperation(4, 0,
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        case 12:
                            stack.push(new BinaryOperation(8, 0,
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        case 10:
                            // '!' and negation are unary: each pops one operand and passes null as
                            // the second.
                            stack.push(new BinaryOperation(12, 0,
                                    (Node) stack.pop(),
                                    null));
                            break;
                        case 13:
                            stack.push(new BinaryOperation(6, 0,
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        case 15:
                            stack.push(new BinaryOperation(10, 0,
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        case 14:
                            stack.push(new BinaryOperation(9, 0,
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        case 16:
                            stack.push(new BinaryOperation(11, 0,
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        case 27:
                            stack.push(new BinaryOperation(18, 0,
                                    (Node) stack.pop(),
                                    null));
                            break;
                        case 28:
                            // x++ and x-- become an assignment of x plus or minus oneConstant back
                            // to x. makeAssignment picks the form from x's node type, so the
                            // operand must be an assignable node.
                            Node incremented = (Node) stack.pop();
                            stack.push(makeAssignment(token,
                                    new BinaryOperation(13, 0,
                                            oneConstant,
                                            incremented),
                                    incremented));
                            break;
                        case 29:
                            Node decremented = (Node) stack.pop();
                            stack.push(makeAssignment(token,
                                    new BinaryOperation(14, 0,
                                            oneConstant,
                                            decremented),
                                    decremented));
                            break;
                        case 7:
                            // The value is popped before the target: for the postfix a b =, the
                            // value is b and the target is a.
                            stack.push(makeAssignment(token,
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        case 30:
                            stack.push(new ControlFlow(0));
                            break;
                        case 35:
                            // Block, call and function marks all push the same marker object.
                            // collectArguments searches for the nearest one, so the innermost open
                            // construct always closes first.
                            stack.push(marker);
                            break;
                        case 26:
                            // A block gathers every node pushed since its marker, one per
                            // statement, in source order.
                            stack.push(new BlockStatement(0,
                                    collectArguments(stack)));
                            break;
                        case 21:
                            // The four pops fill the LoopStatement from the last emitted part
                            // backwards.
                            stack.push(new LoopStatement(0,
                                    (Node) stack.pop(),
                                    (Node) stack.pop(),
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        case 19:
                            stack.push(new IfNode(0,
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        case 20:
                            stack.push(new IfElseNode(0,
                                    (Node) stack.pop(),
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        case 33:
                            // The comma before each further element raised argCount on the stacked
                            // type-33 token, so "[1,2,3]" has argCount 2 and pops three elements.
                            // The literal compiles to a call of initArray, with those elements as
                            // arguments, on the node stored under "util" in the symbol table.
                            stack.push(new MethodCall(0,
                                    new CallNode(0,
                                            popCount(stack, token.argCount + 1),
                                            Slot.create("initArray",
                                                    -1),
                                            context),
                                    (Node) symbolTable.get("util"),
                                    context));
                            break;
                        case 24:
                            // The index is popped first, so a[i] is built as IndexAccess(0, i, a).
                            stack.push(new IndexAccess(0,
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        case 31:
                            stack.push(new ReturnNode(0,
                                    (Node) stack.pop()));
                            break;
                        case 32:
                            stack.push(new WhileStatement(0,
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        case 23:
                            Node member;
                            // The right side of '.' is popped first. When its node type is 19, the
                            // pair becomes a MethodCall on the left-hand object; otherwise it
                            // becomes a PropertyAccess of it.
                            if ((member = (Node) stack.pop()).type ==
                                    19)
                                stack.push(new MethodCall(0,
                                        member,
                                        (Node) stack.pop(),
                                        context));
                            else
                                stack.push(new PropertyAccess(0,
                                        member,
                                        (Node) stack.pop()));
                            break;
                        case 36:
                            stack.push(marker);
                            break;
                        case 18:
                            // Arguments are collected before the callee is popped, by Java's
                            // left-to-right argument order. For output f MARK a b 18, the stack
                            // holds f, marker, a, b. collectArguments returns [a, b] and removes
                            // the marker, and then f is popped as the callee.
                            stack.push(new CallNode(0,
                                    collectArguments(stack),
                                    (Node) stack.pop(),
                                    context));
                            break;
                        case 34:
                            // Each function opens a fresh scope for its '_' locals. The
                            // matching token 22 pops this scope.
                            scopeStack.push(new ScriptFunction(0));
                            stack.push(marker);
                            break;
                        case 22:
                            // Closes the scope opened by the matching 34. In argument order, the
                            // last node is popped first, then every node above the function marker
                            // is collected, and then the node beneath the marker is popped.
                            stack.push(((ScriptFunction) scopeStack.pop()).compile(0,
                                    (Node) stack.pop(),
                                    collectArguments(stack),
                                    (Node) stack.pop()));
                            break;
                        case 38:
                            // Type 38 carries its integer value in the token's precedence field
                            // and becomes a boxed-integer Slot with index 0.
                            stack.push(Slot.create(UMidlet.boxInteger(token.precedence), 0));
                            break;
                        case 37:
                            // A define pushes nothing. A name node of type 23 is stored in the
                            // context with putNode, where resolveName finds it before the symbol
                            // table; for any other target the value is discarded.
                            Node definedValue = (Node) stack.pop();
                            Node definedName;
                            if ((definedName = (Node) stack.pop())
                                    .type == 23)
                                context.putNode(
                                        definedName.toString(),
                                        definedValue);
                            break;
                        case 39:
                            stack.push(new TernaryStatement(lineNumber,
                                    (Node) stack.pop(),
                                    (Node) stack.pop(),
                                    (Node) stack.pop()));
                            break;
                        default:
                            // A token type not listed above aborts the tree pass.
                            throw new Exception();
                    }
                }

                // The stack bottom holds the first statement, so copyInto keeps source order. A
                // marker left unmatched is not a Node, so copyInto throws ArrayStoreException and
                // the whole compile yields an empty array.
                Node[] result = new Node[stack.size()];
                stack.copyInto(result);
                if (stack.empty())
                    return new Node[0];

                return result;
            } catch (Exception e) {
                // The cause is replaced by a plain Exception, so compile learns only that building
                // failed.
                throw new Exception();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Collects all nodes above a marker in the parsing stack into an array.
     */
    private Node[] collectArguments(Stack stack) {
        int listPos;
        // Stack.search counts from 1 at the top, so a marker with k nodes above it returns k + 1.
        // For marker, a, b it returns 3, and args gets length 2.
        if ((listPos = stack.search(marker)) > 1) {
            Node[] args = new Node[listPos - 1];
            // Filling from the last index undoes the pop order, so args keeps push order, here [a,
            // b].
            for (
                    int idx = args.length - 1;
                    idx >= 0;
                    idx--) {
                args[idx] =
                        (Node) stack.pop();
            }

            // The marker itself is removed too, so an outer construct cannot match it again.
            stack.pop();
            return args;
        } else {
            // A search result of 1 means the marker is on top: it is removed and an empty argument
            // list is returned.
            stack.pop();
            return new Node[0];
        }
    }

    /**
     * Pops a number of elements from the stack and returns them as an array.
     */
    private static Node[] popCount(Stack stack, int count) {
        Node[] result = new Node[count];
        // Fills back to front as collectArguments does, but with no marker. count elements must be
        // on the stack, or an EmptyStackException ends the tree pass.
        for (int i = count - 1; i >= 0; i--) {
            result[i] = (Node) stack.pop();
        }

        return result;
    }

    /**
     * Resolves an identifier token to either a variable node or a constant value.
     */
    private Node resolveName(Token token, ScriptFunction scope) {
        try {
            String varName;
            Node resolved;

            // A leading '_' marks a local of the enclosing function. An empty name
            // throws here on charAt(0).
            if ((varName = token.text)
                    .charAt(0) == '_') {
                try {
                    int slot =
                            scope.getSlotIndex(varName);
                    resolved = new LocalVariable(0,
                            scope,
                            slot,
                            varName);
                } catch (NullPointerException e) {
                    throw new Exception();
                }
            } else if (UMidlet.TRUE_BOOL
                    .toString().equals(varName))
                resolved = booleanConstant(true);
            else if (UMidlet.FALSE_BOOL
                    .toString().equals(varName))
                resolved = booleanConstant(false);
            else if ("null".equals(varName))
                resolved = NullValue.INSTANCE;
            else {
                Object entry;
                // context.getNode is checked first, so a name stored by a define shadows a
                // value-map entry of the same name.
                if ((entry = context.getNode(
                        varName)) != null)
                    resolved = (Node) entry;
                else if ((entry = symbolTable
                        .get(varName)) == null) {
                    // An unknown name gets a fresh Slot with index 0, stored in the context's
                    // value map, so each later lookup of that name through the map returns the
                    // same Slot.
                    resolved = Slot.create(
                            varName, 0);
                    symbolTable.put(varName,
                            resolved);
                } else
                    resolved = (Node) entry;
            }

            return resolved;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Creates an assignment node based on the target node type.
     */
    private static Node makeAssignment(Token token, Node value, Node target) {
        try {
            // The target's node type, not the token, chooses the assignment: 23 a name, 24 a
            // LocalVariable, 22 a PropertyAccess and 30 an index target. Any other type throws and
            // fails the whole compile. These node types are a different numbering from token
            // types.
            if (target.type == 23)
                return new NameAssignment(0,
                        target,
                        value);
            else if (target.type == 24) {
                LocalVariable local = (LocalVariable) target;
                return new LocalAssignment(0,
                        local.scope,
                        local.index,
                        value);
            } else if (target.type == 22) {
                PropertyAccess propAccess = (PropertyAccess) target;
                return new PropertyAssignment(0,
                        propAccess.object,
                        propAccess.property,
                        value);
            } else if (target.type == 30)
                return new IndexAssignment(0,
                        target,
                        value);
            else
                throw new Exception();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reports the flag set when a ';' or '}' meets a statement token on top of the operator stack.
     */
    static boolean isStatementWaiting(ScriptCompiler compiler) {
        return compiler.statementWaiting;
    }

    /**
     * Pops operators for TokenBuffer, as the instance method does.
     */
    static Token popOperatorsAbove(ScriptCompiler compiler, int level) {
        return compiler.popOperatorsAbove(level);
    }

    /**
     * Clears the flag and returns false.
     */
    static boolean clearStatementWaiting(ScriptCompiler compiler, boolean bl) {
        return compiler.statementWaiting = false;
    }

    /**
     * Exposes the live output vector, so tokens added through it land in the same postfix sequence
     * that buildTree reads.
     */
    static Vector getOutput(ScriptCompiler compiler) {
        return compiler.output;
    }

    /**
     * Returns 0 if the characters are not a number, 1 for a decimal and 2 for a "0x" hexadecimal literal.
     */
    static int isNumericLiteral(char[] source, int length) {
        // Only a lowercase "0x" prefix followed by at least one more character takes the hex
        // branch. "0x" alone falls to the decimal loop and returns 0 because 'x' is not a digit,
        // and so does "0X1F".
        if (length > 2 && source[0] == '0' &&
                source[1] == 'x') {
            for (int i = 2; i < length; i++) {
                char lower;
                if (!Character.isDigit(
                        source[i]) && (
                        lower = Character.toLowerCase(
                                source[i])) !=
                        'a' && lower !=
                        'b' && lower !=
                        'c' && lower !=
                        'd' && lower !=
                        'e' && lower != 'f')
                    return 0;
            }

            return 2;
        } else {
            for (int i = 0; i < length;
                 i++) {
                if (!Character.isDigit(source[i]))
                    return 0;
            }

            return 1;
        }
    }

    /**
     * Builds the value from the last digit up, with 48 as the code of '0': "123" gives 3*1 + 2*10
     * + 1*100 = 123. The sums use int arithmetic, so digit strings beyond the int range wrap
     * around instead of failing.
     */
    static int parseDecimal(ScriptCompiler compiler, char[] source, int length) {
        int result = 0;
        int multiplier = 1;
        for (int i = length - 1; i >= 0; i--) {
            result += multiplier *
                    (source[i] - 48);
            multiplier *= 10;
        }

        return result;
    }

    static int parseHex(ScriptCompiler compiler, char[] source, int length) {
        // The hex digits are lowercased in place, so the caller's array is changed. "0x1F" becomes
        // "0x1f", which parses to 31.
        for (int i = 2; i < length; i++)
            source[i] =
                    Character.toLowerCase(
                            source[i]);

        // Eight digits fill the int, so 0xFFFFFFFF is -1; a value beyond a long throws.
        return (int) Long.parseLong(new String(source,
                2,
                length - 2), 16);
    }

    static Cache getCache(ScriptCompiler compiler) {
        return compiler.cache;
    }

    /**
     * Stores the given value, so this flag can be cleared as well as set.
     */
    static boolean setAwaitingReturnValue(ScriptCompiler compiler, boolean bl) {
        return compiler.awaitingReturnValue = bl;
    }

    /**
     * Sets the flag to true. The next '(' after a flush that returns true consumes it and clears
     * it.
     */
    static boolean setExpectingFunction(ScriptCompiler compiler, boolean bl) {
        return compiler.expectingFunction = true;
    }

    /**
     * Sets the flag to true; it is consumed in the same way as the function flag.
     */
    static boolean setExpectingIf(ScriptCompiler compiler, boolean bl) {
        return compiler.expectingIf = true;
    }

    /**
     * Returns the live operator stack that compile scans with.
     */
    static Stack getOperatorStack(ScriptCompiler compiler) {
        return compiler.operatorStack;
    }

    /**
     * Swaps the top operator for the given token. The stack must not be empty, or pop throws
     * EmptyStackException.
     */
    static void replaceTop(ScriptCompiler compiler, Token token) {
        compiler.operatorStack.pop();
        compiler.operatorStack.push(token);
    }

    /**
     * Sets the flag to true; the next '(' that uses it pushes tokFor with a grouping paren.
     */
    static boolean setExpectingFor(ScriptCompiler compiler, boolean bl) {
        return compiler.expectingFor = true;
    }

    /**
     * Sets the flag to true; the next '(' that uses it pushes tokWhile alone.
     */
    static boolean setExpectingWhile(ScriptCompiler compiler, boolean bl) {
        return compiler.expectingWhile = true;
    }

    /**
     * Sets the flag to true; the next single '=' consumes it and becomes a define.
     */
    static boolean setAssignPending(ScriptCompiler compiler, boolean bl) {
        return compiler.assignPending = true;
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable passes
        // unchanged through methods that declare no checked exceptions. The RuntimeException
        // return type lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
