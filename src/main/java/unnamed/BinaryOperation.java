/*
 * Evaluates one operator node over two child nodes, choosing the operation from the inherited type
 * code. The operations are equality and inequality, integer comparisons, boolean and/or, negation,
 * addition that falls back to string concatenation, integer arithmetic and unary minus. Comparison
 * and logic results are the shared UMidlet.TRUE_BOOL and FALSE_BOOL objects. Any exception raised
 * while evaluating a child or casting its value, including a division by zero, surfaces as a bare
 * IllegalArgumentException.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class BinaryOperation extends Node 
{
	private Node left;
	private Node right;

	/**
	 * The third argument becomes the right operand and the fourth the left; the second is not
	 * stored.
	 */
	public BinaryOperation(int kind, int dummy, Node rightExpr, Node leftExpr) 
	{
		super(kind);
		this.left = leftExpr;
		this.right = rightExpr;
	}

	public final Object evaluate(ScriptRunner ctx) 
	{
		try 
		{
			switch (type) 
			{
				// A null left equals right only when right is null or NullValue.INSTANCE. In that branch
				// right may be evaluated twice.
				case 4:
					Object obj1;
					return (obj1 = left.evaluate(ctx)) == null ? (right.evaluate(ctx) != NullValue.INSTANCE && right.evaluate(ctx) != null ? UMidlet.FALSE_BOOL : UMidlet.TRUE_BOOL) : 
						(obj1.equals(right.evaluate(ctx)) ? UMidlet.TRUE_BOOL : UMidlet.FALSE_BOOL);
				case 5:
					return ((Integer)left.evaluate(ctx)).intValue() < ((Integer)right.evaluate(ctx)).intValue() ? UMidlet.TRUE_BOOL : UMidlet.FALSE_BOOL;
				case 6:
					return ((Integer)left.evaluate(ctx)).intValue() <= ((Integer)right.evaluate(ctx)).intValue() ? UMidlet.TRUE_BOOL : UMidlet.FALSE_BOOL;
				case 7:
					return ((Integer)left.evaluate(ctx)).intValue() > ((Integer)right.evaluate(ctx)).intValue() ? UMidlet.TRUE_BOOL : UMidlet.FALSE_BOOL;
				case 8:
					return ((Integer)left.evaluate(ctx)).intValue() >= ((Integer)right.evaluate(ctx)).intValue() ? UMidlet.TRUE_BOOL : UMidlet.FALSE_BOOL;
				case 9:
					Object obj2;
					return (obj2 = left.evaluate(ctx)) == null ? (right.evaluate(ctx) != NullValue.INSTANCE && right.evaluate(ctx) != null ? UMidlet.TRUE_BOOL : UMidlet.FALSE_BOOL) : 
						(obj2.equals(right.evaluate(ctx)) ? UMidlet.FALSE_BOOL : UMidlet.TRUE_BOOL);
				case 10:
					// Java's && means a false left skips evaluating right.
					return (((Boolean)left.evaluate(ctx)).booleanValue()) && (((Boolean)right.evaluate(ctx)).booleanValue()) ? UMidlet.TRUE_BOOL : UMidlet.FALSE_BOOL;
				case 11:
					// Right is evaluated only when left is false, and the result is FALSE_BOOL
					// only when both are false.
					return (!(((Boolean)left.evaluate(ctx)).booleanValue()) && !(((Boolean)right.evaluate(ctx)).booleanValue())) ? UMidlet.FALSE_BOOL : UMidlet.TRUE_BOOL;
				case 12:
					// Only right is read: true gives FALSE_BOOL and false gives TRUE_BOOL.
					return ((Boolean)right.evaluate(ctx)).booleanValue() ? UMidlet.FALSE_BOOL : UMidlet.TRUE_BOOL;
				case 13:
					Object v1 = left.evaluate(ctx);
					Object v2 = right.evaluate(ctx);
					// For example 2 + 3 yields boxed 5, while 2 + "a" yields a StringLiteral of
					// "2a"; String.valueOf renders a null operand as "null".
					if (v1 instanceof Integer && v2 instanceof Integer) 
					{
						return UMidlet.boxInteger(((Integer)v1).intValue() + ((Integer)v2).intValue());
					}
					return new StringLiteral(String.valueOf(v1) + String.valueOf(v2));
				case 14:
					return UMidlet.boxInteger(((Integer)left.evaluate(ctx)).intValue() - ((Integer)right.evaluate(ctx)).intValue());
				case 15:
					return UMidlet.boxInteger(((Integer)left.evaluate(ctx)).intValue() * ((Integer)right.evaluate(ctx)).intValue());
				case 16:
					// Integer division truncates toward zero, so -7 / 2 gives -3; a zero divisor
					// throws ArithmeticException, which the catch below turns into
					// IllegalArgumentException.
					return UMidlet.boxInteger(((Integer)left.evaluate(ctx)).intValue() / ((Integer)right.evaluate(ctx)).intValue());
				case 17:
					// The remainder takes the sign of the left operand: -7 % 2 gives -1.
					return UMidlet.boxInteger(((Integer)left.evaluate(ctx)).intValue() % ((Integer)right.evaluate(ctx)).intValue());
				case 18:
					// Unary minus; left is never evaluated.
					return UMidlet.boxInteger(0 - ((Integer)right.evaluate(ctx)).intValue());
				default:
					throw new IllegalArgumentException();
			}
		} 
		catch (Exception ex) 
		{
			// The cause is dropped, so callers see only IllegalArgumentException whatever failed.
			throw new IllegalArgumentException();
		}
	}
}
