/*
 * Lays out and paints a label made of styled text runs and inline image regions, with an optional
 * icon in front. The constructor parses the text into tokens with TextLayout. Once ResourceCache
 * supplies the named font, either right away or later through onEvent, layout wraps the tokens
 * into rows and records each row's width, height and alignment. The first paint turns each row
 * into an RGB image and stores the array in the CachedBuffer slot behind cacheHandle; later paints
 * draw the rows from that slot. The static row lists and pixel buffers are shared by every
 * instance and are guarded by builtRows and renderLock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import uclient.Main.UMidlet;

public final class StyledLabel extends Widget {
	private TextElement[][] rows;
	/**
	 * Holds three ints per row (pixel width, pixel height, then alignment: 0 left, 1 right, 2
	 * centered), written by layout and read by paint.
	 */
	private int[] rowLayout;
	private Vector lines;
	private String text;
	private Vector tokens;
	/**
	 * A value of -1 means no background fill; setBackgroundColor only ever stores non-negative RGB
	 * values.
	 */
	private int backgroundColor = -1;
	private Image icon;
	private boolean showIcon;
	private byte wrapMode;
	/**
	 * Stays null until layout has run with a loaded font; while it is null, paint draws nothing
	 * but the background.
	 */
	private Integer cacheHandle;
	private String resourceName;
	private String source;
	private long lastUpdate;

	/**
	 * Set when the constructor gets a negative width: layout then never wraps, and it sizes the
	 * widget to its widest row.
	 */
	private boolean fitWidth;

	/**
	 * Scratch lists for layout, shared by all instances; every access happens inside layout's lock
	 * on builtRows.
	 */
	private static final Vector builtRows = new Vector();
	private static final Vector rowWidths = new Vector();
	private static final Vector rowAligns = new Vector();
	private static final Vector pendingTokens = new Vector();

	/**
	 * Grow-only pixel buffers shared by all instances and used only while renderLock is held.
	 */
	private static int[] pixelBuffer;
	private static int[] scratchBuffer;

	private static final Object renderLock = new Object();

	public StyledLabel(Theme theme, int width, String resourceName, String text, byte wrapMode, Image icon, boolean showIcon) {
		// A negative width is stored as 0 and switches the label to fit-to-content mode.
		super(width < 0 ? 0 : width, 0);
		this.fitWidth = width < 0;
		this.resourceName = resourceName;
		this.wrapMode = wrapMode;
		this.source = text;
		this.icon = icon;
		this.showIcon = showIcon;

		this.display = theme;

		TextLayout layout = new TextLayout(0, text, theme, null);
		this.tokens = layout.getElements();
		this.lines = layout.getLinks();
		this.text = TextLayout.toPlainText(lines);

		BitmapFont font;
		// If the font is not loaded yet, only a one-line height from the inherited font is set;
		// layout runs later, when onEvent delivers the font.
		if((font = ResourceCache.getInstance().getFont(resourceName, this)) != null) {
			layout(font);
		} else this.height = this.font.getHeight();

	}

	public final void setBackgroundColor(int argb) {
		// The alpha byte is dropped: Graphics takes RGB, and paint skips a negative colour.
		backgroundColor = argb & 0xFFFFFF;
	}

	public final String getSource() {
		return source;
	}

	public final long getLastUpdate() {
		return lastUpdate;
	}

	public final void setLastUpdate(long timestamp) {
		lastUpdate = timestamp;
	}

	public final void setResourceName(String resourceName) {
		this.resourceName = resourceName;
		reload();
	}

	public final Vector getLines() {
		return lines;
	}

	public final String getText() {
		return text;
	}

	// ── Layout phase ──

	private void reload() {
		// The old slot is released first so that rows composited for the previous font or width
		// are not drawn.
		if(cacheHandle != null) {
			CachedBuffer.release(cacheHandle);
			cacheHandle = null;
		}
		BitmapFont font;
		if((font = ResourceCache.getInstance().getFont(resourceName, this)) != null) 
			layout(font);
	}

	// flush pending tokens into a new row, preserving alignment
	private static void commitRow(int width, int alignment) {
		// The row gets a copy of the pending tokens, so clearing pendingTokens afterwards leaves
		// it intact; the width and alignment go into the parallel lists at the same index.
		TextElement[] row = new TextElement[pendingTokens.size()];
		pendingTokens.copyInto(row);
		builtRows.addElement(row);
		rowWidths.addElement(UMidlet.boxInteger(width));
		rowAligns.addElement(UMidlet.boxInteger(alignment));
		pendingTokens.removeAllElements();
	}

	// read the alignment of the first token: 0 left, 1 right, 2 centered
	public final int getAlignment() {
		if(!tokens.isEmpty()) {
			TextElement first = (TextElement) tokens.elementAt(0);
			if(first.hasFlag(256)) return 0;
			if(first.hasFlag(64)) return 2;
			if(first.hasFlag(128)) return 1;
		}
		return 0;
	}

	// word-wrap tokens into pixel rows and calculate total height
	private void layout(BitmapFont font) {
		// The usable width leaves out a 2-pixel margin and the icon, but never drops below the
		// font height: a 100-pixel label with a 16-pixel icon wraps at 82.
		int width = fitWidth ? Integer.MAX_VALUE
				: Math.max(getWidth() - 2 - (icon != null ? icon.getWidth() : 0), font.getHeight());
		boolean dirty = false;

		synchronized(builtRows) {
			builtRows.removeAllElements();
			rowWidths.removeAllElements();
			pendingTokens.removeAllElements();
			rowAligns.removeAllElements();

			int x = 0;
			// The indent for tokens with flag 1 is four space advances, so a 3-pixel space gives
			// 12 pixels.
			int spaceWidth = font.getAdvance((char) 32) << 2;
			// row alignment: 0 left, 1 right, 2 centered
			int align = 0;

			for(int i = 0, count = tokens.size(); i < count; ++i) {
				TextElement token = (TextElement) tokens.elementAt(i);

				// Flag 32 starts a new row and sets its alignment; before the first token there is
				// no previous row to commit.
				if(token.hasFlag(32)) {
					if(i > 0) {
						commitRow(x, align);
						x = 0;
					}

					if(token.hasFlag(256)) align = 0;
					else if(token.hasFlag(64)) align = 2;
					else if(token.hasFlag(128)) align = 1;
				}

				if(token.hasFlag(1)) x += spaceWidth;

				if(token.hasMetrics()) {
					// An inline region takes its width plus 2 pixels; it wraps only if the row
					// already holds something, and otherwise it is clipped to the remaining width.
					int pad = token.getRegionWidth() + 2;
					int h = token.getRegionHeight();
					if(pad > 0 && h > 0) {
						if(x + pad > width && !pendingTokens.isEmpty()) {
							commitRow(x, align);
							x = 0;
						}
						x += Math.min(pad, width - x);
						pendingTokens.addElement(token);
					}
				} else {
					String raw = token.getRawText();
					int len = raw.length();
					int start = 0;

					while (start < len) {
						int lastSafe = start, curX = x;
						// With wrapMode 2, text breaks on words unless the token has flag 131072;
						// in other modes it breaks on words only for tokens with flag 65536.
						boolean breakOnWord = (this.wrapMode == 2) 
								? !token.hasFlag(131072) 
										: token.hasFlag(65536);
						int pos = start;
						boolean didWrap = false;
						while(pos < len) {
							int consumed, glyphW;
							if(breakOnWord) {
								int wordEnd = TextLayout.findWordEnd(raw, pos, len);
								consumed = wordEnd - pos;
								int w = 0;
								for(int j = pos; j < pos + consumed; ++j) w += font.getAdvance(raw.charAt(j));
								glyphW = w;
							} else {
								consumed = 1;
								glyphW = font.getAdvance(raw.charAt(pos));
							}

							if(curX + glyphW > width) {
								// A single word wider than the whole row falls back to
								// per-character breaking for this unit instead of wrapping to an
								// empty row; on a row that already holds a run the word wraps.
								if(breakOnWord && pos == start && pendingTokens.isEmpty()) {
									breakOnWord = false;
									continue;
								}
								didWrap = true;
								break;
							}

							curX += glyphW;
							pos += consumed;
							lastSafe = pos;
						}

						// an empty row takes at least one character so wrapping always advances
						if(didWrap && lastSafe == start && pendingTokens.isEmpty()) {
							lastSafe = start + 1;
						}

						if(lastSafe != start) {
							// Continuation segments get their flags through clearBlockFlags, while
							// the first segment keeps the token's own flags.
							int flags = (start == 0) ? token.getStyleFlags() : TextLayout.clearBlockFlags(token.getStyleFlags());
							TextElement seg = new TextElement(raw.substring(start, lastSafe), null, token.getColor(), flags, false);
							pendingTokens.addElement(seg);
							start = lastSafe;
							x = curX;
						}

						// A wrap closes the row, and the next pass of the outer loop resumes at
						// start on an empty row.
						if(didWrap) {
							commitRow(x, align);
							x = 0;
						}
					}
				}
			}

			// An empty token list still produces one empty row, so rows always has at least one
			// entry.
			if(!pendingTokens.isEmpty() || builtRows.isEmpty()) commitRow(x, align);

			int maxWidth = 0;
			rows = new TextElement[builtRows.size()][];
			rowLayout = new int[rows.length * 3];
			// Height is a 2-pixel top margin plus each row's height and a 2-pixel gap: rows of 12
			// and 20 give 2 + 14 + 22 = 38.
			height = 2;

			for(int row = 0; row < rows.length; ++row) {
				rows[row] = (TextElement[]) builtRows.elementAt(row);
				// A row is at least one font line tall and grows to fit its tallest inline region.
				int rowHeight = font.getHeight();

				for(int i = 0; i < rows[row].length; ++i) {
					int tokenH = rows[row][i].hasMetrics() 
							? rows[row][i].getRegionHeight() : font.getHeight();
							rowHeight = Math.max(rowHeight, tokenH);
				}

				height += rowHeight + 2;
				rowLayout[row * 3] = ((Integer) rowWidths.elementAt(row)).intValue();
				rowLayout[row * 3 + 1] = rowHeight;
				rowLayout[row * 3 + 2] = ((Integer) rowAligns.elementAt(row)).intValue();
				maxWidth = Math.max(maxWidth, rowLayout[row * 3]);
			}

			if(fitWidth) {
				int old = this.width;
				this.width = maxWidth + 2 + (icon != null ? icon.getWidth() : 0);
				dirty = (old != this.width);
			}
		}

		this.cacheHandle = CachedBuffer.allocate();
		// dirty reports whether fit-to-content mode changed the width.
		propagateLayout(dirty, true);
	}

	// ── Render phase ──

	// grow-only buffer allocation; optionally zeros a reused array
	private static int[] ensureBuffer(int[] buf, int size, boolean clear) {
		if(buf == null || buf.length < size) {
			buf = new int[size];
		} else if(clear) {
			// Only the first size entries are zeroed; a newly created array is already zero-filled
			// by Java.
			for(int i = size - 1; i >= 0; buf[i--] = 0);
		}
		return buf;
	}

	// composite text tokens and inline images into per-row RGB images, cached for reuse
	public final void paint(Graphics g, int x, int y, byte state, ClipRect clip) {
		// The background is filled only when state is non-zero.
		if(state != 0 && backgroundColor >= 0) {
			g.setColor(backgroundColor);
			g.fillRect(x, y, width, height);
		}

		if(cacheHandle == null) return;

		CachedBuffer cb = CachedBuffer.get(cacheHandle);
		if(!cb.isReady()) {
			BitmapFont font;
			if((font = ResourceCache.getInstance().getFont(resourceName, this)) != null) {
				try {
					// renderLock serialises use of the shared static pixel buffers.
					synchronized(renderLock) {
						int lineHeight = font.getHeight();
						Image[] composites = new Image[rows.length];
						int spaceWidth = font.getAdvance((char) 32) << 2;

						for(int line = 0; line < composites.length; ++line) {
							int cursor = 0;
							int rowWidth = rowLayout[line * 3];
							int rowHeight = rowLayout[line * 3 + 1];

							// The buffer is cleared for each row, so pixels where nothing is drawn
							// stay fully transparent.
							pixelBuffer = ensureBuffer(pixelBuffer, rowWidth * rowHeight, true);
							TextElement[] destStyles = rows[line];

							for(int i = 0; i < destStyles.length; ++i) {
								TextElement st = destStyles[i];
								// Only a row's first token applies the indent here, as an offset
								// within the row image.
								if(i == 0 && st.hasFlag(1)) cursor += spaceWidth;

								if(st.hasMetrics()) {
									int pad = st.getRegionWidth() + 2;
									Image image;

									if((image = ResourceCache.getInstance().getImage(st.getText(), this)) != null) {
										// Regions sit at the bottom of the row and start one pixel
										// into their 2-pixel pad: a region 10 high in a 20-pixel
										// row starts 10 lines down.
										int dstPos = cursor + rowWidth * (rowHeight - st.getRegionHeight()) + 1;
										int w = st.getRegionWidth(), h = st.getRegionHeight();
										int l = st.getRegionX(), t = st.getRegionY();

										// The source rectangle is clipped to the image, and the
										// copy is clipped to the row width.
										if(w + l > image.getWidth()) w = image.getWidth() - l;
										if(h + t > image.getHeight()) h = image.getHeight() - t;
										if(w > 0 && h > 0 && cursor + w > rowWidth) w = rowWidth - cursor;

										if(w > 0 && h > 0) {
											scratchBuffer = ensureBuffer(scratchBuffer, w * h, false);
											extractMask(image, scratchBuffer, 0, w, l, t, w, h, false);

											for(int copy = 0; copy < h; ++copy)
												System.arraycopy(scratchBuffer, copy * w, pixelBuffer, dstPos + copy * rowWidth, w);
										}
									}
									cursor += pad;
								} else {
									int argb = Widget.opaque(st.resolveColor(display), 255);
									// Text is drawn against the bottom of the row, and the value
									// drawString returns moves the cursor forward.
									cursor += font.drawString(st.getRawText(), argb, pixelBuffer, rowWidth, cursor, rowHeight - lineHeight);
								}
							}

							// A row with no tokens keeps a null image; when drawing, only its
							// height is stepped over.
							if(destStyles.length > 0)
								composites[line] = Image.createRGBImage(pixelBuffer, rowWidth, rowHeight, true);
						}
						// Later paints reuse this stored array; an exception before this point
						// leaves it unassigned, and the exception is dropped.
						cb.image = composites;
					}
				} catch(Exception e) {}
			}
		}

		Image[] images;
		if((images = (Image[]) cb.image) == null) return;

		if(icon != null) x += icon.getWidth();
		int rowY = y + 2;

		for(int line = 0; line < images.length; ++line) {
			int rowX = x;
			int rowWidth = rowLayout[line * 3];
			int rowHeight = rowLayout[line * 3 + 1];
			int rowAlign = rowLayout[line * 3 + 2];

			// Left-aligned rows start one pixel in; centered and right-aligned rows are placed
			// from the widget width, so a width of 100 and a row of 60 centre at x + 20.
			rowX += 1;
			if(rowAlign == 2) rowX = x + (width - rowWidth) / 2;
			else if(rowAlign == 1) rowX = x + (width - rowWidth) - 1;

			Image composite;
			// Anchor 20 is TOP | LEFT.
			if((composite = images[line]) != null) g.drawImage(composite, rowX, rowY, 20);
			rowY += rowHeight + 2;
		}

		// Anchor 10 is VCENTER | RIGHT: the icon ends at x, in the room left for it above.
		if(icon != null && showIcon) g.drawImage(icon, x, y + (height / 2), 10);
		// The slot is marked as recently used after every paint that reaches here.
		cb.touch();
	}

	public final int getKind() {
		return 20;
	}

	protected final boolean hitTest(int localX, int localY) {
		// Bounds check in the widget's own coordinates, with the icon area included.
		return localX >= 0 && localX < width && localY >= 0 && localY < height;
	}

	// event 4 delivers a loaded font; lay out if not done yet, then drop the cached images
	public final void onEvent(int event, String resourceId, Object resource) {
		if(event == 4 && cacheHandle == null) layout((BitmapFont) resource);
		if(cacheHandle != null) CachedBuffer.release(cacheHandle);
	}

	public final void fitToWidth(int width) {
		// An unchanged width does nothing; otherwise the rows are rebuilt, and in fit-to-content
		// mode layout replaces the width again.
		if(this.width != width) {
			this.width = width;
			reload();
		}
	}
}
