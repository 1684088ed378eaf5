/*
 * Lays out a grid of cells for a container: callers start each row and add its cells, then layout
 * measures column widths from cell content, sets widths from percentages and spare space, shifts
 * width between columns until their heights are close, and appends one panel per cell to the root
 * with null separators between rows. Cells are kept in one Vector per row, and a cell's column
 * comes from adding up the spans before it. After layout, alignRow re-pads the row holding a given
 * panel so its cells share the tallest height.
 */
package unnamed;

import java.util.Vector;

public final class TableLayout {

//FIELDS

    private final Theme theme;
    /**
     * One Vector of cells per row; the array length is the row count given to the constructor, and
     * layout walks every entry, so every row has to be started first.
     */
    private final Vector[] rows;
    /**
     * Per-column setting: a positive value is a percentage of the usable width, a negative value
     * marks a column that takes a share of spare width, and zero keeps the column at its minimum
     * width.
     */
    private final int[] columnWidths;
    private final int totalWidth;
    private final byte alignment;
    /**
     * Index of the row being filled; -1 until the first startRow, and each startRow moves it on by
     * one.
     */
    private byte currentRow = (byte) -1;

//CONSTRUCTORS

    public TableLayout(Theme theme, int width, byte rowCount, int[] columns, byte align) {
        totalWidth = width;
        this.theme = theme;
        alignment = align;
        this.rows = new Vector[rowCount];
        columnWidths = columns;
    }

//METHODS

    public final void startRow() {
        // Must come before the first addCell of the row, and may be called at most as many times
        // as the row count given to the constructor.
        rows[++currentRow] = new Vector(columnWidths.length);
    }

    public final void addCell(Object[] items, byte align, byte size, int style) {
        rows[currentRow].addElement(new TableCell(items, align, size, style));
    }

    public final void layout(ItemContainer root) {
        int rowCount = rows.length;
        int colCount = columnWidths.length;
        int[] minWidths = new int[colCount];
        int[] maxWidths = new int[colCount];
        // Each column keeps 4 pixels of padding, given back when its panel is made: width 240 with
        // 3 columns leaves 228.
        int targetWidth = totalWidth - ((colCount * 2) << 1);

        //Reset multi-column cell metrics.

        for (int i = 0; i < colCount; ++i) {
            // -1 marks a column that no single-column cell has measured yet; the second pass looks
            // for it.
            minWidths[i] = -1;
            maxWidths[i] = -1;
        }

        //First pass - measure single-column cells.

        for (int r = 0; r < rowCount; ++r) {
            Vector row = rows[r];
            int numCells = row.size();
            int column = 0;

            for (int i = 0; i < numCells; ++i) {
                TableCell cell = (TableCell) row.elementAt(i);

                // Only cells spanning one column fix a column's bounds here; the largest minimum
                // and maximum over all rows win.
                if (cell.colSpan == 1) {
                    minWidths[column] = Math.max(minWidths[column], cell.getMinWidth());
                    maxWidths[column] = Math.max(maxWidths[column], cell.getMaxWidth());
                }

                // Spans move the column position, so a cell's column is the sum of the spans
                // before it in its row.
                column += cell.colSpan;
            }
        }

        //Second pass - measure multi-column cells.

        for (int r = 0; r < rowCount; ++r) {
            Vector row = rows[r];
            int numCells = row.size();
            int column = 0;

            for (int i = 0; i < numCells; ++i) {
                TableCell cell = (TableCell) row.elementAt(i);

                // This runs only after every single-column cell is measured, so a spanning cell
                // only adds the width its columns still lack.
                if (cell.colSpan > 1) {
                    int minWidth = cell.getMinWidth();
                    // The width of each already measured column is taken off the maximum width,
                    // and the rest is split among the unmeasured columns below.
                    int maxWidth = cell.getMaxWidth();
                    // Example: a cell spanning two columns with minimum 100 and maximum 160, where
                    // the first column is measured at 40 and 60, leaves 60 and 100 for the second,
                    // unmeasured column.
                    int unmeasured = 0;

                    for (int col = column; col < column + cell.colSpan; ++col) {
                        if (minWidths[col] > 0) {
                            minWidth -= minWidths[col];
                            maxWidth -= maxWidths[col];
                        } else {
                            ++unmeasured;
                        }
                    }

                    // Nothing is added when the measured columns already cover the cell's minimum.
                    if (minWidth > 0) {
                        if (maxWidth < 0) {
                            maxWidth = 0;
                        }

                        if (unmeasured > 0) {

                            //Several unassigned columns remained - divide equally.

                            minWidth /= unmeasured;
                            maxWidth /= unmeasured;

                            for (int col = column; col < column + cell.colSpan; ++col) {
                                if (minWidths[col] < 0) {
                                    minWidths[col] = minWidth;
                                    maxWidths[col] = maxWidth;
                                }
                            }
                        } else {

                            //All columns were assigned - go for the last one.

                            minWidths[column + cell.colSpan - 1] += minWidth;
                            maxWidths[column + cell.colSpan - 1] += maxWidth;
                        }
                    }
                }

                column += cell.colSpan;
            }
        }

        //Adjust width contraints for remaining uneven columns.

        int emptyWidth = Widget.font.stringWidth(" ");

        // No column is narrower than one space character, and its maximum is raised to match.
        for (int i = 0; i < colCount; ++i) {
            if (minWidths[i] < emptyWidth) {
                minWidths[i] = emptyWidth;
                maxWidths[i] = Math.max(maxWidths[i], emptyWidth);
            }
        }

        int[] colWidths = new int[colCount];
        int totalColWidth = 0;
        int remainingWidth = 0;

        //Initially set fixed-width columns and reserve space for dynamic-width.

        for (int i = 0; i < colCount; ++i) {
            if (columnWidths[i] > 0) {
                // Example: 25 percent of a 228 usable width gives 57.
                colWidths[i] = columnWidths[i] * targetWidth / 100;
            } else {
                // remainingWidth sums the minimum widths of all non-percentage columns, the basis
                // for splitting spare width.
                colWidths[i] = minWidths[i];
                remainingWidth += colWidths[i];
            }

            totalColWidth += colWidths[i];
        }

        //If required, evenly spread remaining width between dynamic columns.

        if (targetWidth != totalColWidth) {
            int maxWidth = 0;
            int wideColumn = -1;
            // spareWidth is the usable width minus the percentage columns.
            int spareWidth = targetWidth - (totalColWidth - remainingWidth);

            for (int i = 0; i < colCount; ++i) {
                if (columnWidths[i] < 0) {
                    int w;

                    wideColumn = i;

                    // Each stretching column gets spare width in proportion to its minimum, capped
                    // at its maximum, and both pools shrink so later columns split what is left:
                    // with 171 spare and minimums 30 and 60, the columns get 57 and 114.
                    if ((w = (spareWidth * colWidths[i]) / remainingWidth) > maxWidths[i]) {
                        w = maxWidths[i];
                    }

                    spareWidth -= w;
                    remainingWidth -= colWidths[i];
                    colWidths[i] = w;
                }

                maxWidth += colWidths[i];
            }

            if (wideColumn < 0) {
                wideColumn = colCount - 1;
            }

            // Whatever the capped shares leave over, or overshoot by, goes to the last stretching
            // column, or to the last column when none stretch, so the widths sum to the usable
            // width.
            colWidths[wideColumn] += targetWidth - maxWidth;
        }

        //Measure column heights, choose maximum and minimum.

        boolean equalHeight = false;
        // A blacklisted column is no longer picked as shortest or tallest, which stops the
        // balancing from trading width back and forth.
        boolean[] blacklist = new boolean[colCount];
        int[] columnHeights = new int[colCount];
        int decreased = -1, increased = -1;
        // Each balancing step moves at most a tenth of the usable width.
        int decrement = targetWidth / 10;

        // Each round rebuilds every cell's panel at the current widths and measures it, then makes
        // at most one width move.
        while (!equalHeight) {

            //Calculate column heights.

            for (int i = 0; i < colCount; ++i) {
                columnHeights[i] = 0;
            }

            for (int r = 0; r < rowCount; ++r) {
                Vector row = rows[r];
                int numCells = row.size();
                int column = 0;

                for (int i = 0; i < numCells; ++i) {
                    TableCell cell = (TableCell) row.elementAt(i);
                    // w sums the widths of every column the cell spans; the panel built below is w
                    // plus 4 per spanned column, giving back the padding taken out of the usable
                    // width, and its last argument is 2 when flags bit 0 is set, else 1 when bit 1
                    // is set, else 0.
                    int w = colWidths[column];

                    for (int j = 1; j < cell.colSpan; ++j) {
                        w += colWidths[column + j];
                    }

                    //Finish layout item and set it's size.

                    cell.panel = new Panel(theme, alignment, w + (4 * cell.colSpan), (cell.flags & 1) > 0 ? (byte) 2 : (cell.flags & 2) > 0 ? (byte) 1 : (byte) 0);
                    cell.panel.setFillColor(cell.fillColor);

                    for (int j = 0; j < cell.items.length; ++j) {
                        Object item;

                        if ((item = cell.items[j]) instanceof Widget) {
                            Widget widget = (Widget) item;

                            // Widgets are fitted to the width without the padding; text layouts
                            // are detached and repainted into the cell's panel instead.
                            widget.fitToWidth(w);
                            cell.panel.appendItem(widget);
                        } else if (item instanceof TextLayout) {
                            TextLayout label = (TextLayout) item;

                            label.release();
                            label.setPainter(cell.panel);
                        }
                    }

                    // From here the cell's height field holds the laid-out height of its panel, and
                    // that height is what gets compared.
                    cell.height = cell.panel.getHeight();

                    // A spanning cell's height counts toward every column it covers.
                    for (int j = 0; j < cell.colSpan; ++j) {
                        columnHeights[column + j] += cell.height;
                    }

                    column += cell.colSpan;
                }
            }

            //Find maximum and minimum heights.

            while (true) {
                int minCol = -1, maxCol = -1;

                for (int i = 0; i < colCount; ++i) {
                    if (blacklist[i]) {
                        continue;
                    }

                    if (minCol < 0) {
                        minCol = i;
                        maxCol = i;
                    } else {
                        if (columnHeights[minCol] > columnHeights[i]) {
                            minCol = i;
                        }

                        if (columnHeights[maxCol] < columnHeights[i]) {
                            maxCol = i;
                        }
                    }
                }

                // The pair just adjusted, or the same pair reversed, would only repeat or undo the
                // last move, so the shortest column is dropped and the search runs again.
                if ((decreased == minCol) && (increased == maxCol)) {
                    blacklist[minCol] = true;
                    continue;
                }

                if ((increased == minCol) && (decreased == maxCol)) {
                    blacklist[minCol] = true;
                    continue;
                }

                // Columns within one font line of each other in height count as balanced, which
                // also ends the loop once a single column is left.
                if (columnHeights[maxCol] - columnHeights[minCol] <= Widget.font.getHeight()) {
                    equalHeight = true;
                    break;
                }

                if (colWidths[minCol] > minWidths[minCol]) {
                    // Width moves from the shortest column to the tallest, never pushing the
                    // shortest below its minimum.
                    int decValue = Math.min(colWidths[minCol] - minWidths[minCol], decrement);

                    colWidths[maxCol] += decValue;
                    colWidths[minCol] -= decValue;
                    decreased = minCol;
                    increased = maxCol;
                    break;
                }

                // A shortest column already at its minimum cannot give width and is dropped.
                blacklist[minCol] = true;
            }
        }

        //Populate items for layout item.

        root.appendItem(null);

        // Together with the null appended above, each row is preceded by a null item, and none
        // follows the last row.
        for (int r = 0; r < rowCount; ++r) {
            int rowHeight = 0;
            Vector row = rows[r];
            int numCells = row.size();

            for (int c = 0; c < numCells; ++c) {
                TableCell cell = (TableCell) row.elementAt(c);

                if (cell.height > rowHeight) {
                    rowHeight = cell.height;
                }
            }

            for (int i = 0; i < numCells; ++i) {
                TableCell cell = (TableCell) row.elementAt(i);
                int align;

                // Align 1 pads below, 3 pads above, and any other value centres with the odd pixel
                // below: row height 30 and cell height 19 give 5 above and 6 below.
                if ((align = cell.getVerticalAlign()) == 1) {
                    cell.panel.addEdgeMarkers(0, rowHeight - cell.height);
                } else if (align == 3) {
                    cell.panel.addEdgeMarkers(rowHeight - cell.height, 0);
                } else {
                    int top = (rowHeight - cell.height) / 2;
                    int bottom = (rowHeight - cell.height) - top;

                    cell.panel.addEdgeMarkers(top, bottom);
                }

                // The items are dropped once their panel holds them, so layout is meant to run
                // once for the cells added.
                cell.items = null;

                //Append cell item to root.

                cell.panel.setChangeListener(this);
                root.appendItem(cell.panel);
            }

            if (r < (rowCount - 1)) {
                root.appendItem(null);
            }
        }
    }

    public final void alignRow(Panel panel) {
        int rowCount = rows.length;

        for (int r = 0; r < rowCount; ++r) {
            Vector row = rows[r];
            int numCells = row.size();
            boolean hit = false;

            for (int i = 0; i < numCells; ++i) {
                TableCell cell = (TableCell) row.elementAt(i);

                // The row is found by panel identity; a panel outside the table changes nothing.
                if (cell.panel == panel) {
                    hit = true;
                    break;
                }
            }

            if (hit) {
                int maxHeight = 0;

                for (int i = 0; i < numCells; ++i) {
                    TableCell cell = (TableCell) row.elementAt(i);

                    // Old padding is cleared before measuring so each height is the content alone.
                    cell.panel.updateEdgeMarkers(0, 0);
                    cell.height = cell.panel.getHeight();

                    if (cell.height > maxHeight) {
                        maxHeight = cell.height;
                    }
                }

                for (int i = 0; i < numCells; ++i) {
                    TableCell cell = (TableCell) row.elementAt(i);
                    int align;

                    if ((align = cell.getVerticalAlign()) == 1) {
                        cell.panel.updateEdgeMarkers(0, maxHeight - cell.height);
                    } else if (align == 3) {
                        cell.panel.updateEdgeMarkers(maxHeight - cell.height, 0);
                    } else {
                        int top = (maxHeight - cell.height) / 2;
                        int bottom = (maxHeight - cell.height) - top;

                        cell.panel.updateEdgeMarkers(top, bottom);
                    }
                }

                // Only the first cell's panel passes the change upward, asking for a repaint
                // without resizing.
                TableCell cell = (TableCell) row.elementAt(0);

                cell.panel.propagateLayout(false, true);
                return;
            }
        }
    }
}
