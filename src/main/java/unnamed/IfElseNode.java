/*
 * Script statement node that runs one of two statement lists, depending on whether its condition
 * evaluates to UMidlet.TRUE_BOOL.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class IfElseNode extends Node
{
    private Node condition;
    private Node[] thenBody;
    private Node[] elseBody;

    /**
     * Arguments arrive in the order else, then, condition. A node of type 26 is a block whose
     * statements array is used directly; any other node becomes a one-element list.
     */
    public IfElseNode(int line, Node elseNode, Node thenNode, Node conditionNode)
    {
        super(34);

        if (thenNode.type == 26)
        {
            this.thenBody = ((BlockStatement) thenNode).statements;
        }
        else
        {
            this.thenBody = new Node[1];
            this.thenBody[0] = thenNode;
        }

        if (elseNode.type == 26)
        {
            this.elseBody = ((BlockStatement) elseNode).statements;
        }
        else
        {
            this.elseBody = new Node[1];
            this.elseBody[0] = elseNode;
        }

        this.condition = conditionNode;
    }

    public final Object evaluate(ScriptRunner runner)
    {
        // Any result not equal to TRUE_BOOL, including null, runs the else list; the statement
        // itself always yields null.
        if (UMidlet.TRUE_BOOL.equals(this.condition.evaluate(runner)))
        {
            for (int i = 0; i < this.thenBody.length; ++i)
            {
                this.thenBody[i].evaluate(runner);
            }
        }
        else
        {
            for (int i = 0; i < this.elseBody.length; ++i)
            {
                this.elseBody[i].evaluate(runner);
            }
        }

        return null;
    }

    public final String toString()
    {
        return new StringBuffer().append("If_Else(").append(this.condition).append(")").toString();
    }
}
