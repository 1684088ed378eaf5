/*
 * User-defined script function node. While parsing, getSlotIndex gives every variable name a
 * numbered slot; compile then fixes the body, the parameter count and the frame size and drops the
 * name table, so getSlotIndex can only be used before compile. evaluate passes the node to
 * runner.fireHandler with its name. invoke runs the body in a fresh locals frame and restores the
 * previous frame afterwards, which keeps nested and recursive calls apart.
 */
package unnamed;

import java.util.Hashtable;

import uclient.Main.UMidlet;

public final class ScriptFunction extends Node {
    private String name;
    private int paramCount = 0;
    private Node[] body;
    private Hashtable variableIndex = new Hashtable();
    private int localCount = 0;
    public Object[] locals;
    private boolean hasReturnStatement = false;
    public ScriptFunction(int line) {super(32);}
    public final Node compile(int line, Node bodyNode, Node[] params, Node nameNode) {
        this.name = nameNode.toString();
        this.paramCount = params.length;
        this.body = ((BlockStatement)bodyNode).statements;
        if (this.body.length > 0 && this.body[this.body.length - 1] instanceof ReturnNode) {
            this.hasReturnStatement= true;
        }
        // One slot per named variable plus slot 0 for the receiver: parameters a and b and a local
        // c give 4 slots.
        this.localCount = this.variableIndex.size() + 1;
        this.variableIndex = null;
        return this;
    }
    /**
     * A repeated name gets its first slot back and a new name gets the next number. Parameter i is
     * stored in slot i + 1, so parameter names have to be the first names registered, in order.
     */
    public final int getSlotIndex(String name) {
        // slot 0 is reserved for the receiver
        if (name.equals("_this")) {return 0;}
        int slot;
        if (this.variableIndex.get(name) == null) {
            slot = this.variableIndex.size() + 1;
            this.variableIndex.put(name, UMidlet.boxInteger(slot));
        } else {
            slot = (Integer) this.variableIndex.get(name);
        }
        return slot;
    }
    public final Object evaluate(ScriptRunner runner) {
        runner.fireHandler(this.name, this);
        return this;
    }
    public final Object invoke(ScriptRunner runner, Object context, Node[] args) {
        Object[] savedLocals = this.locals;
        try {
            // The arguments are evaluated in the caller's frame before the new frame replaces it.
            Object[] frame = new Object[this.localCount];
            // A wrong argument count fails before any argument is evaluated.
            if (this.paramCount != args.length) {
                throw new IllegalArgumentException();
            }
            frame[0] = context;
            for (int i = 0; i < this.paramCount; ++i) {
                frame[i + 1] = args[i].evaluate(runner);
            }
            this.locals = frame;
            // A trailing return is not run as a statement; its expression is evaluated directly as
            // the result.
            int statementCount = this.hasReturnStatement? this.body.length - 1 : this.body.length;
            for (int i = 0; i < statementCount; ++i) {
                this.body[i].evaluate(runner);
            }
            // Without a final return, the result is NullValue.INSTANCE.
            return this.hasReturnStatement? ((ReturnNode)this.body[statementCount]).expression.evaluate(runner) : NullValue.INSTANCE;
        }catch (ReturnSignal signal){
            // A ReturnSignal thrown from the body ends the call with its value.
            return signal.value;
        }
        finally {
            // Restored on every exit, including exceptions, so the caller's frame is back in
            // place.
            this.locals = savedLocals;
        }
    }

    public final String getName() {
        return this.name;
    }

}
