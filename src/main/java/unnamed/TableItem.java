/*
 * Keeps, for each animation frame, an array of LabelItem cells that drawFrame paints together;
 * frame count, durations and successors go through the AnimatedItem superclass. setFrameCount must
 * run first, then initRow for each frame, before that frame's cells are set. Scripts reach the
 * cells through invoke, which dispatches on a name hash.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TableItem
	extends AnimatedItem
	implements Scriptable
{
	private LabelItem[][] cells;

	public TableItem(int width, int height, int bgColor, int borderColor) {
		super(width, height, bgColor, borderColor);
	}

	/**
	 * Shares the other item's arrays rather than copying them, so later changes made through
	 * either item show in both.
	 */
	public final void copyFrom(TableItem other) {
		super.stop();

		cells = other.cells;
		frameDurations = other.frameDurations;
		nextFrames = other.nextFrames;
		stopFrame = other.stopFrame;
	}

	public final void setFrameCount(int count) {
		super.setFrameCount(count);
		// Discards any cells set earlier.
		cells = new LabelItem[count][];
	}

	public final void initRow(int frame, int duration, int nextFrame, int cellCount) {
		super.setFrame(frame, duration, nextFrame);
		// Cell columns for this row range over 0..cellCount-1.
		cells[frame] = new LabelItem[cellCount];
	}

	public final void setCell(
		int row, int col,
		String imageName, int x, int y,
		int srcX, int srcY,
		int width, int height,
		boolean mirrored)
	{
		// row and col must lie inside the arrays made by setFrameCount and initRow, or an
		// ArrayIndexOutOfBoundsException is thrown.
		cells[row][col] = new LabelItem(
			imageName, x, y,
			srcX, srcY, width, height, mirrored);
	}

	public final void setCompactCell(
		int row, int col,
		String text, int x, int y,
		int color, byte fontSize, byte fontStyle,
		int hAlign, int vAlign)
	{
		cells[row][col] = new LabelItem(text,
			x, y, color,
			fontSize, fontStyle, hAlign, vAlign);
	}

	public final void setImageCell(
		int row, int col,
		StyledLabel label,
		int x, int y,
		int hAlign, int vAlign)
	{
		cells[row][col] = new LabelItem(label,
			x, y, hAlign,
			vAlign);
	}

	public final void drawFrame(Graphics g, int frame, int x, int y) {
		LabelItem[] row = cells[frame];
		for (int col = 0; col < row.length; ++col) {
			// Empty cells are skipped, so a frame may leave slots unset.
			if (row[col] != null) {
				row[col].drawContent(g, x, y);
			}
		}
	}

	public final Object invoke(ScriptRunner runner, String methodName, int hash, Node[] args) {
		int row;
		int col;
		switch (hash) {
			case 94746185: // clear
				// Empties every cell but keeps each row's length.
				for (row = 0; row < cells.length; ++row) {
					for (col = 0; col < cells[row].length; ++col) {
						cells[row][col] = null;
					}
				}
				return null;
			case 194545191: // setCell
				// Each argument must evaluate to an Integer, except the image name, which goes
				// through toString; any other type throws ClassCastException.
				int rowId = ((Integer) args[0].evaluate(runner)).intValue();
				int colId = ((Integer) args[1].evaluate(runner)).intValue();
				// Cells set from a script are never mirrored.
				setCell(rowId, colId,
					args[2].evaluate(runner).toString(),
					((Integer) args[3].evaluate(runner)).intValue(),
					((Integer) args[4].evaluate(runner)).intValue(),
					((Integer) args[5].evaluate(runner)).intValue(),
					((Integer) args[6].evaluate(runner)).intValue(),
					((Integer) args[7].evaluate(runner)).intValue(),
					((Integer) args[8].evaluate(runner)).intValue(),
					false
				);
				return null;
			case -858645303: // clearCell
				row = ((Integer) args[0].evaluate(runner)).intValue();
				col = ((Integer) args[1].evaluate(runner)).intValue();
				cells[row][col] = null;
				return null;
			default:
				// Unknown method hashes throw.
				throw new IllegalArgumentException();
		}
	}
}
