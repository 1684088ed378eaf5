/*
 * Script statement node that runs its body only when its condition evaluates to UMidlet.TRUE_BOOL,
 * and always yields null.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class IfNode extends Node
{
    private Node condition;
    private Node[] body;

    public IfNode(int line, Node bodyNode, Node cond)
    {
        super(33);

        // A type 26 block contributes its statements array; any other node is wrapped in a
        // one-element array.
        if (bodyNode.type == 26)
        {
            this.body = ((BlockStatement) bodyNode).statements;
        }
        else
        {
            this.body = new Node[1];
            this.body[0] = bodyNode;
        }

        this.condition = cond;
    }

    public final Object evaluate(ScriptRunner runner)
    {
        if (UMidlet.TRUE_BOOL.equals(this.condition.evaluate(runner)))
        {
            for (int i = 0; i < this.body.length; ++i)
            {
                this.body[i].evaluate(runner);
            }
        }

        return null;
    }

    public final String toString()
    {
        return new StringBuffer().append("If(").append(this.condition).append(")").toString();
    }
}
