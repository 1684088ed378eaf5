package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Animated item in which every frame is a row of label cells.
 */
public final class TableItem
	extends AnimatedItem
	implements Scriptable
{
	private LabelItem[][] cells;

	public TableItem(int duration, int start, int jitter, int next) {
		super(duration, start, jitter, next);
	}

	public final void copyFrom(TableItem other) {
		super.stop();

		// Shares the other item's arrays rather than copying them, so later cell edits on either
		// affect both.
		cells = other.cells;
		frameDurations = other.frameDurations;
		nextFrames = other.nextFrames;
		stopFrame = other.stopFrame;
	}

	public final void setFrameCount(int count) {
		super.setFrameCount(count);
		// Must run before initRow. Discards all existing cells.
		cells = new LabelItem[count][];
	}

	public final void initRow(int id, int delay, int jitter, int next) {
		super.setFrame(id, delay, jitter);
		// Cell columns for this row range over 0..next-1.
		cells[id] = new LabelItem[next];
	}

	public final void setCell(
		int row, int col,
		String text, int font, int color,
		int horizontal, int vertical,
		int width, int height,
		boolean underline)
	{
		cells[row][col] = new LabelItem(
			text, font, color,
			horizontal, vertical, width, height, underline);
	}

	public final void setCompactCell(
		int row, int col,
		String text, int font, int color,
		int split, byte align1, byte align2,
		int width, int split2)
	{
		cells[row][col] = new LabelItem(text,
			font, color, split,
			align1, align2, width, split2);
	}

	public final void setImageCell(
		int row, int col,
		StyledLabel image,
		int srcX, int srcY,
		int entries, int rowHeight)
	{
		cells[row][col] = new LabelItem(image,
			srcX, srcY, entries,
			rowHeight);
	}

	public final void drawFrame(Graphics g, int id, int w, int h) {
		LabelItem[] row = cells[id];
		// Cells draw in column order, so later columns paint over earlier ones. Empty slots are
		// skipped.
		for (int clip = 0; clip < row.length; ++clip) {
			if (row[clip] != null) {
				row[clip].drawContent(g, w, h);
			}
		}
	}

	public final Object invoke(ScriptRunner runner, String methodName, int opcode, Node[] args) {
		int row;
		int col;
		TableItem translated;
		switch (opcode) {
			case 94746185: // clear
				translated = this;
				// Clears the cells but keeps each row's length.
				for (row = 0; row < translated.cells.length; ++row) {
					for (col = 0; col < translated.cells[row].length; ++col) {
						translated.cells[row][col] = null;
					}
				}
				return null;
			case 194545191: // setCell
				int rowId = ((Integer) args[0].evaluate(runner)).intValue();
				int colId = ((Integer) args[1].evaluate(runner)).intValue();
				// Cells set from a script are never underlined.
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
				translated = this;
				translated.cells[row][col] = null;
				return null;
			default:
				// Unknown opcodes throw.
				throw new IllegalArgumentException();
		}
	}
}
