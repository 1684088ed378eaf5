/*
 * NinePatch draws a box of any size from nine regions of one cached image: four corners drawn
 * once, four edges and the center tiled, with partial tiles clipped. Instances are registered by
 * integer id in a static table, and setBorder fills their regions before drawing. draw uses the
 * image prerendered by rasterize when its size matches the request; otherwise it renders the
 * slices straight onto the target Graphics. renderSlices saves the caller's clip in fields,
 * reclips for each slice and restores the clip at the end, and being synchronized keeps those
 * saved fields from being overwritten by a concurrent call.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import uclient.Main.UMidlet;

public final class NinePatch {
    /**
     * The caller's clip, saved by renderSlices; every slice draw resets to it before narrowing.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    /**
     * Output of rasterize, reused by draw only at the same size; releaseImages sets it to null.
     */
    private Image cachedImage;
    private final String imageKey;
    // {srcX, srcY, width, height} per slice: corners 0, 2, 4, 6; edges 1 top, 3 right, 5 bottom, 7 left; 8 center
    private final int[][] slices = {new int[4], new int[4], new int[4], new int[4], new int[4], new int[4], new int[4], new int[4], new int[4]};
    /**
     * Keyed by boxed id; create replaces any entry that has the same id.
     */
    private static final Hashtable cache = new Hashtable(10);

    private NinePatch(String key) {
        this.imageKey = key;
    }

    public static NinePatch create(int id, String key) {
        NinePatch nineSliceImage = new NinePatch(key);
        cache.put(UMidlet.boxInteger(id), nineSliceImage);
        return nineSliceImage;
    }

    public static void clearCache() {
        cache.clear();
    }

    public static void releaseImages() {
        Enumeration patches = cache.elements();
        while (patches.hasMoreElements()) {
            NinePatch nineSliceImage = (NinePatch) patches.nextElement();
            nineSliceImage.cachedImage = null;
        }
    }

    public static NinePatch get(int id) {
        return (NinePatch) cache.get(UMidlet.boxInteger(id));
    }

    public final void draw(Graphics g, int x, int y, int width, int height) {
        Image cached = this.cachedImage;
        // No cached image or a size mismatch renders live; if the source image is also missing,
        // renderSlices returns false and nothing is drawn.
        if (cached == null || width != cached.getWidth() || height != cached.getHeight()) {
            renderSlices(g, ResourceCache.getInstance().getImage(this.imageKey, null), x, y, width, height);
        } else {
            // Anchor 20 is TOP | LEFT in MIDP Graphics.
            g.drawImage(cached, x, y, 20);
        }
    }

    public final void rasterize(int width, int height) {
        Image src = ResourceCache.getInstance().getImage(this.imageKey, null);
        // Without the source image nothing happens and any earlier cachedImage is kept.
        if (src != null) {
            Image img = Image.createImage(width, height);
            Graphics g = img.getGraphics();
            // The background is filled with a key colour, taken as the display would render it and
            // combined with a fixed mask so it can be compared with the getRGB values below.
            int trans = g.getDisplayColor(-65332) | (-16777216);
            g.setColor(trans);
            g.fillRect(0, 0, width, height);
            renderSlices(g, src, 0, 0, width, height);
            int[] pixels = new int[width * height];
            img.getRGB(pixels, 0, width, 0, 0, width, height);
            // Each pixel still holding the key colour becomes 0, so with processAlpha true the
            // unpainted areas come out transparent.
            for (int i = 0; i < pixels.length; i++) {
                if (pixels[i] == trans) {
                    pixels[i] = 0;
                }
            }
            this.cachedImage = Image.createRGBImage(pixels, width, height, true);
        }
    }

    private synchronized boolean renderSlices(Graphics g, Image image, int x, int y, int width, int height) {
        if (image == null) {
            return false;
        }
        this.clipX = g.getClipX();
        this.clipY = g.getClipY();
        this.clipWidth = g.getClipWidth();
        this.clipHeight = g.getClipHeight();
        // The center is tiled only when its slice has a positive width and height.
        if (this.slices[8][3] > 0 && this.slices[8][2] > 0) {
            // The inner area lies between the left and right edge widths and the top and bottom
            // edge heights.
            int innerWidth = width - (this.slices[7][2] + this.slices[3][2]);
            int innerHeight = height - (this.slices[1][3] + this.slices[5][3]);
            int dstX = x + this.slices[7][2];
            int dstY = y + this.slices[1][3];
            // Counts whole tiles. Example: inner width 50 with tile width 16 gives 3 columns and a
            // 2-pixel remainder.
            int numCols = innerWidth / this.slices[8][2];
            int numRows = innerHeight / this.slices[8][3];
            int tileWidth = this.slices[8][2];
            int tileHeight = this.slices[8][3];
            int startRow = 0;
            // Rows entirely above the clip are skipped. Example: clipY 100, dstY 60 and tile
            // height 16 give startRow 2.
            if (dstY < this.clipY) {
                startRow = (this.clipY - dstY) / tileHeight;
            }
            // Whole rows that lie below the clip's bottom are dropped from the count.
            if (dstY + innerHeight > this.clipY + this.clipHeight) {
                numRows -= ((dstY + innerHeight) - (this.clipY + this.clipHeight)) / tileHeight;
            }
            if (numRows < 0) {
                numRows = 0;
            }
            int row = startRow;
            int currentY = dstY + (row * tileHeight);
            while (row < numRows) {
                int currentX = dstX;
                for (int col = 0; col < numCols; col++) {
                    drawSlice(g, image, 8, currentX, currentY);
                    currentX += tileWidth;
                }
                currentY += tileHeight;
                row++;
            }
            // Partial tile sizes, capped at one tile because clipping can reduce numRows well
            // below the full count.
            int remainderCols = Math.min(innerWidth - (numCols * this.slices[8][2]), this.slices[8][2]);
            int remainderRows = Math.min(innerHeight - (numRows * this.slices[8][3]), this.slices[8][3]);
            int remainderX = dstX + (numCols * this.slices[8][2]);
            int remainderY = dstY + (numRows * this.slices[8][3]);
            // A strip of tiles of partial height along the bottom of the center, one for each
            // whole column.
            if (remainderRows > 0) {
                int tileX = dstX;
                for (int col = 0; col < numCols; col++) {
                    drawSliceClipped(g, image, 8, tileX, remainderY, tileWidth, remainderRows);
                    tileX += tileWidth;
                }
            }
            // A column of tiles of partial width on the right, only for the rows actually drawn.
            if (remainderCols > 0) {
                int tileY = dstY + (startRow * tileHeight);
                for (int remainderRow = startRow; remainderRow < numRows; remainderRow++) {
                    drawSliceClipped(g, image, 8, remainderX, tileY, remainderCols, tileHeight);
                    tileY += tileHeight;
                }
            }
            // The corner piece where the partial row and the partial column meet.
            if (remainderCols > 0 && remainderRows > 0) {
                drawSliceClipped(g, image, 8, remainderX, remainderY, remainderCols, remainderRows);
            }
            width = innerWidth + this.slices[7][2] + this.slices[3][2];
            height = innerHeight + this.slices[1][3] + this.slices[5][3];
        }
        // Each corner sits at its corner of the box at its own slice size; a slice of zero size
        // gives an empty clip and so draws nothing.
        drawSlice(g, image, 0, x, y);
        drawSlice(g, image, 2, x + width - this.slices[2][2], y);
        drawSlice(g, image, 6, x, (y + height) - this.slices[6][3]);
        drawSlice(g, image, 4, (x + width) - this.slices[4][2], (y + height) - this.slices[4][3]);
        // The left edge is tiled down between the heights of the top-left and bottom-left corners,
        // skipping rows outside the clip as the center does.
        if (this.slices[7][3] > 0 && this.slices[7][2] > 0) {
            int leftY = y + this.slices[0][3];
            int tileHeight = this.slices[7][3];
            int numRows = ((height - this.slices[0][3]) - this.slices[6][3]) / tileHeight;
            int startRow = 0;
            if (leftY < this.clipY) {
                startRow = (this.clipY - leftY) / tileHeight;
            }
            if ((y + height) - this.slices[6][3] > this.clipY + this.clipHeight) {
                numRows -= (((y + height) - this.slices[6][3]) - (this.clipY + this.clipHeight)) / tileHeight;
            }
            if (numRows < 0) {
                numRows = 0;
            }
            for (int row = startRow; row < numRows; row++) {
                drawSlice(g, image, 7, x, leftY + (row * tileHeight));
            }
            // The last piece is clipped to what is left. Example: a 40-pixel span with tile height
            // 16 gives 2 rows and an 8-pixel piece.
            int drawHeight = Math.min(((height - this.slices[0][3]) - this.slices[6][3]) - (numRows * tileHeight), tileHeight);
            drawSliceClipped(g, image, 7, x, leftY + (numRows * tileHeight), this.slices[7][2], drawHeight);
        }
        // The right edge is handled the same way, aligned so it ends at the box's right side.
        if (this.slices[3][3] > 0 && this.slices[3][2] > 0) {
            int rightY = y + this.slices[2][3];
            int rightX = (x + width) - this.slices[3][2];
            int tileHeight = this.slices[3][3];
            int numRows = ((height - this.slices[2][3]) - this.slices[4][3]) / tileHeight;
            int startRow = 0;
            if (rightY < this.clipY) {
                startRow = (this.clipY - rightY) / tileHeight;
            }
            if ((y + height) - this.slices[4][3] > this.clipY + this.clipHeight) {
                numRows -= (((y + height) - this.slices[4][3]) - (this.clipY + this.clipHeight)) / tileHeight;
            }
            if (numRows < 0) {
                numRows = 0;
            }
            for (int row = startRow; row < numRows; row++) {
                drawSlice(g, image, 3, rightX, rightY + (row * tileHeight));
            }
            int drawHeight = Math.min(((height - this.slices[2][3]) - this.slices[4][3]) - (numRows * tileHeight), tileHeight);
            drawSliceClipped(g, image, 3, rightX, rightY + (numRows * tileHeight), this.slices[3][2], drawHeight);
        }
        // The top edge is skipped when it lies wholly above the clip; it tiles across between the
        // two top corners, with no column skipping.
        if (this.slices[1][3] + y > this.clipY && this.slices[1][3] > 0 && this.slices[1][2] > 0) {
            int numCols = ((width - this.slices[0][2]) - this.slices[2][2]) / this.slices[1][2];
            int topX = x + this.slices[0][2];
            int tileWidth = this.slices[1][2];
            for (int col = 0; col < numCols; col++) {
                drawSlice(g, image, 1, topX + (col * tileWidth), y);
            }
            int drawWidth = ((width - this.slices[2][2]) - this.slices[0][2]) - (numCols * tileWidth);
            drawSliceClipped(g, image, 1, topX + (tileWidth * numCols), y, drawWidth, this.slices[1][3]);
        }
        // The bottom edge is skipped when it lies wholly below the clip and otherwise tiles like
        // the top edge.
        if (y + height - this.slices[5][3] < this.clipY + this.clipHeight && this.slices[5][2] > 0 && this.slices[5][3] > 0) {
            int tileWidth = this.slices[5][2];
            int numCols = ((width - this.slices[6][2]) - this.slices[4][2]) / this.slices[5][2];
            int bottomX = x + this.slices[6][2];
            int bottomY = (y + height) - this.slices[5][3];
            for (int col = 0; col < numCols; col++) {
                drawSlice(g, image, 5, bottomX, bottomY);
                bottomX += tileWidth;
            }
            int drawWidth = ((width - this.slices[6][2]) - this.slices[4][2]) - (numCols * tileWidth);
            drawSliceClipped(g, image, 5, bottomX, bottomY, drawWidth, this.slices[5][3]);
        }
        // Restores the caller's clip, since every slice draw left it narrowed.
        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        return true;
    }

    /**
     * Index i follows the layout described at slices; a zero width or height turns that edge or
     * the center off.
     */
    public final void setBorder(int i, int srcX, int srcY, int w, int h) {
        this.slices[i][0] = srcX;
        this.slices[i][1] = srcY;
        this.slices[i][2] = w;
        this.slices[i][3] = h;
    }

    private void drawSlice(Graphics g, Image image, int i, int dstX, int dstY) {
        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        g.clipRect(dstX, dstY, this.slices[i][2], this.slices[i][3]);
        // The whole image is drawn shifted so the slice's source origin lands at dstX, dstY; the
        // clip set above limits it to one slice.
        g.drawImage(image, dstX - this.slices[i][0], dstY - this.slices[i][1], 20);
    }

    private void drawSliceClipped(Graphics g, Image image, int i, int dstX, int dstY, int w, int h) {
        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        // Same as drawSlice but with an explicit clip size, used for partial tiles.
        g.clipRect(dstX, dstY, w, h);
        g.drawImage(image, dstX - this.slices[i][0], dstY - this.slices[i][1], 20);
    }

    /**
     * These sizes feed Theme.maxWidth and maxHeight.
     */
    public final int getLeftWidth() {
        return this.slices[7][2];
    }

    public final int getRightWidth() {
        return this.slices[3][2];
    }

    public final int getTopHeight() {
        return this.slices[1][3];
    }

    public final int getBottomHeight() {
        return this.slices[5][3];
    }
}
