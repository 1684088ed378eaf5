/*
 * Pooled clipping rectangle. obtain and intersect reuse instances from a 16-slot pool before
 * allocating, recycle hands them back, and applyClip pushes one onto a Graphics. Each rectangle
 * can be passed to recycle once it is unused; a full pool simply drops it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClipRect {

    private static final ClipRect[] pool = new ClipRect[16];
    private static int poolSize;

    public static ClipRect fromGraphics(final Graphics g) {
        return ClipRect.obtain(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    public static ClipRect obtain(final int x, final int y, final int width, final int height) {
        // Pool access is synchronized on the array, so obtain and recycle can be called from
        // several threads.
        synchronized (pool) {
            if (poolSize > 0) {
                final ClipRect clip;
                (clip = pool[--poolSize]).x = x;
                clip.y = y;
                clip.width = width;
                clip.height = height;
                return clip;
            }
        }
        return new ClipRect(x, y, width, height);
    }

    public static void recycle(final ClipRect clip) {
        synchronized (pool) {
            if (poolSize < pool.length) {
                pool[poolSize++] = clip;
            }
        }
    }

    private int x, y;
    private int width, height;

    private ClipRect(final int x, final int y, final int width, final int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getBottom() {
        return y + height;
    }

    public final int getWidth() {
        return width;
    }

    /**
     * Returns a new pooled rectangle for the overlap and leaves this one unchanged. When the
     * rectangles don't overlap, the width or height comes out zero or negative.
     */
    public final ClipRect intersect(final int x2, final int y2, final int w2, final int h2) {
        int nx = x,
                ny = y,
                nx2 = x + width,
                ny2 = y + height,
                mx2 = x2 + w2,
                my2 = y2 + h2;
        if (nx < x2) {
            nx = x2;
        }
        if (ny < y2) {
            ny = y2;
        }
        if (nx2 > mx2) {
            nx2 = mx2;
        }
        if (ny2 > my2) {
            ny2 = my2;
        }
        return obtain(nx, ny, nx2 - nx, ny2 - ny);
    }

    public final boolean intersects(final int l, final int t, final int w, final int h) {

        final int x2 = x + width,
                y2 = y + height,
                l2 = l + w,
                t2 = t + h;

        return !((l2 > l && l2 < x)
                || (t2 > t && t2 < y)
                || (x2 > x && x2 < l)
                || (y2 > y && y2 < t));
    }

    /**
     * Adds one to width and height, so callers pass extents one less than the pixel span, as
     * Button does with containerWidth - 1.
     */
    public final void applyClip(final Graphics g) {
        g.setClip(x, y, width + 1, height + 1);
    }

}
