package unnamed;

import javax.microedition.lcdui.Graphics;

/**
	One drawing command of a script: kind 1 drawLine, 2 setColor, 3 drawRect, 4 fillRect,
	5 drawArc, 6 fillArc; the arguments are the script's evaluated Integers.
*/
public final class Decoration {
	private final byte kind;
	private final int[] args;

	public Decoration(final byte kind, final Object[] args) {
		this.kind = kind;
		this.args = new int[args.length];
		// Every argument must be an Integer, or construction throws ClassCastException.
		for (int i = 0; i < args.length; i++) this.args[i] = ((Integer) args[i]).intValue();
	}

	public final void paint(final Graphics g) {
		paint(g, 0, 0);
	}

	public final void paint(final Graphics g, final int dx, final int dy) {
		final int[] a = args;
		// An unknown kind draws nothing. dx and dy shift positions only, never sizes, arc angles
		// or colours.
		switch (kind) {
			case 1:
				g.drawLine(dx + a[0], dy + a[1], dx + a[2], dy + a[3]);
				break;
			case 2:
				// One argument is 0xRRGGBB, three are red, green and blue.
				if (a.length == 3) g.setColor(a[0], a[1], a[2]);
				else g.setColor(a[0]);
				break;
			case 3:
				g.drawRect(dx + a[0], dy + a[1], a[2], a[3]);
				break;
			case 4:
				g.fillRect(dx + a[0], dy + a[1], a[2], a[3]);
				break;
			case 5:
				g.drawArc(dx + a[0], dy + a[1], a[2], a[3], a[4], a[5]);
				break;
			case 6:
				g.fillArc(dx + a[0], dy + a[1], a[2], a[3], a[4], a[5]);
				break;
		}
	}
}
