package unnamed;

import javax.microedition.lcdui.Image;

/**
	Renders strings into pixel arrays based on PNG masks.
	
	At the lowest level, a BitmapFont is simply a two dimensional array of pixels and
	numbers indicating how many of these pixels belong to each character. A string
	is rendered by copying pixels from this array.
*/
public final class BitmapFont {
	/**
		The pixel rows of all glyphs side by side, one array per row. Each glyph's
		first column is given by offsets.
	*/
	private int[][] pixelRows;

	/**
		Characters are sorted in binary search order by their Unicode values.
	*/
	private char[] chars;
	private int[] offsets;
	private byte[] advances;
	private byte[] bearings;
	private int height;
	/**
		0 draws glyphs in the requested colour, otherwise in their own pixel colours.
	*/
	private int colorMode;
	private int fallbackIndex;


	/**
		@param chars the font's character set
		@param height the font's height in pixels
		@param mask the image holding the glyphs
		@param colorMode 0 to draw in the requested colour, otherwise in the
		glyphs' own pixel colours
		@param fallback the index of the character drawn for characters not in the set
		@param minX the X coordinate of each character in the mask
		@param minY the Y coordinate of each character in the mask
		@param advances the pixel width of each character
		@param bearings the extra pixels added to each character's advance
	*/
	public BitmapFont(final String chars, final int height, final Image mask,
		final int colorMode, final int fallback, final short[] minX, final short[] minY, final byte[] advances, final byte[] bearings) {
		this.chars = chars.toCharArray();
		this.advances = advances;
		this.bearings = bearings;
		this.height = height;
		this.colorMode = colorMode;


		// The fallback character is read before sorting and found again by value afterwards, since
		// its index may change.
		final char fallbackChar = this.chars[fallback];
		{
			for (int i = 0; i < this.chars.length; i++) {
				final char key = this.chars[i];
				final short srcX = minX[i];
				final short srcY = minY[i];
				final byte advance = advances[i];
				final byte bearing = bearings[i];

				int pos;
				// Insertion sort keeps chars ordered for indexOf's binary search and moves minX,
				// minY, advances and bearings in step; the caller's arrays are reordered.
				for (pos = i; pos > 0 && this.chars[pos-1] > key; pos--) {
					this.chars[pos] = this.chars[pos-1];
					minX[pos] = minX[pos-1];
					minY[pos] = minY[pos-1];
					advances[pos] = advances[pos-1];
					bearings[pos] = bearings[pos-1];
				}

				this.chars[pos] = key;
				minX[pos] = srcX;
				minY[pos] = srcY;
				advances[pos] = advance;
				bearings[pos] = bearing;
			}
			for (int i = 0; i < this.chars.length; i++) {
				if (this.chars[i] == fallbackChar) {
					this.fallbackIndex = i;
					break;
				}
			}
		}


		final int strLength = chars.length();

		// Total width of all glyphs
		int width = 0;
		// Strip width is the sum of all advances; example: advances 3, 4 and 5 give a
		// 12-pixel-wide strip.
		for (int i = 0; i < strLength; i++) width += advances[i];

		this.pixelRows = new int[height][width];
		this.offsets = new int[strLength];

		// Read the mask pixels
		final int maskWidth = mask.getWidth();
		final int[] pixels = new int[maskWidth * mask.getHeight()];
		Widget.extractMask(mask, pixels, 0, maskWidth, 0, 0, maskWidth, mask.getHeight(), true);

		// Copy the pixels for each row over
		int x = 0;
		for (int i = 0; i < strLength; i++) {
			offsets[i] = x;
			// Each glyph's rows are copied from its minX, minY origin in the mask to its offset in
			// the strip, advance pixels wide.
			for (int j = 0; j < height; j++) System.arraycopy(
				pixels,
				maskWidth * (minY[i] + j) + minX[i],
				pixelRows[j],
				x,
				advances[i]);
			x += advances[i];
		}
	}
	
	private int indexOf(final char ch) {
        int lo = 0;
        int hi = chars.length - 1;
        while (lo <= hi) {
            final int mid = (lo + hi) >>> 1;
            final char midVal = chars[mid];
            if (midVal < ch) lo = mid + 1;
            else if (midVal <= ch) return mid;
			else hi = mid - 1;
		}
		return fallbackIndex;
	}

	/**
		Returns the height of this font in pixels.
	*/
	public final int getHeight() {
		return height;
	}
	
	/**
		Returns the advance for a character, which is the space between it and the next
		character. Advance can be negative.
	*/
	public final int getAdvance(final char ch) {
		final int index = indexOf(ch);
		return advances[index] + bearings[index];
	}

	public final int drawGlyph(final char ch, final int color, final int[] buffer, final int scanlineStride, final int x, final int y, final int colorMode) {
		final int index = indexOf(ch);

		final int offset = offsets[index];
		final byte advance = advances[index];
		final byte bearing = bearings[index];

		for (int i = 0; i < height; i++) {
			final int[] row = pixelRows[i];
			int src = offset;
			int dst = (y+i)*scanlineStride + x;
			// Writes stop at the buffer end, but a row near the right edge can still spill into
			// the next scanline.
			final int dstEnd = Math.min(dst + advance, buffer.length);
			// A negative start skips the glyph columns that would fall before the buffer.
			if (dst < 0) {
				src = offset - dst;
				dst = 0;
			}
			dst--;
			src--;
			if (colorMode == 0) while (++dst < dstEnd) {
				// Zero pixels are transparent and leave the buffer unchanged.
				if (row[++src] == 0) continue;
				buffer[dst] = color;
			}
			else while (++dst < dstEnd) {
				if (row[++src] == 0) continue;
				buffer[dst] = row[src];
			}
		}

		// Returns the advance plus bearing, which can be negative, so the next glyph may overlap.
		return advance + bearing;
	}

	/**
		Draws the string onto the pixel array and returns the drawn width.
    
		@param string the string to draw
		@param color the colour to use
		@param buffer the pixel array to draw onto
		@param scanlineStride the width of the pixel array
		@param x the X position to start drawing at
		@param y the Y position to draw at
	*/
	public final int drawString(final String string, final int color, final int[] buffer, final int scanlineStride, int x, final int y) {
		final int originX = x;
		final int strLength = string.length();
		for (int i = 0; i < strLength; i++) {
			x += drawGlyph(string.charAt(i), color, buffer, scanlineStride, x, y, colorMode);
		}

		return x - originX;
	}
}
