/*
 * Draws a text item by rendering its string once into an image with a transparent background,
 * keeping that image in a slot of CachedBuffer, and reusing it on later paints until setText
 * releases the slot. A static check at class load renders a sample glyph and records in
 * antiAliased whether the result has both fully transparent pixels and opaque pixels that are
 * neither white nor black. drawImageRegion copies a rectangle of an image to the screen,
 * optionally mirrored, by clipping rather than by cutting the image.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BufferedTextItem
extends TextItem {
    /**
     * Key of this item's slot in CachedBuffer; paint fills the slot lazily and setText empties it.
     */
    private Integer cacheKey = CachedBuffer.allocate();
    public static final boolean antiAliased;
    static {
        Font font = Font.getDefaultFont();
        String string = "1";
        int textWidth = font.stringWidth(string);
        Image image = BufferedTextItem.renderText(textWidth, font.getHeight(), font, 255, string);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // A sample qualifies only if at least one pixel is fully transparent and at least one is
        // fully opaque with a colour other than pure white or pure black; the loop stops as soon
        // as both are found.
        boolean hasTransparent = false;
        boolean hasShade = false;
        int i = 0;
        while (i < pixels.length) {
            int alpha = (pixels[i] & 0xFF000000) >>> 24;
            int rgb = pixels[i] & 0xFFFFFF;
            if (alpha == 0) {
                hasTransparent = true;
            } else if (alpha == 255 && rgb != 0xFFFFFF && rgb != 0) {
                hasShade = true;
            }
            if (hasTransparent && hasShade) break;
            ++i;
        }
        antiAliased = hasTransparent && hasShade;
    }

    public BufferedTextItem(TextLayout textLayout, Theme style, String string, int color, Font font) {
        super(textLayout, style, string, color, font);
    }

    private static Image renderText(int width, int height, Font font, int color, String string) {
        // The fill colour is ARGB with alpha 0, so pixels the text does not touch stay
        // transparent.
        Image image = DirectUtils.createImage(width, height, 0xFFFFFF);
        Graphics graphics = image.getGraphics();
        graphics.setFont(font);
        graphics.setColor(color);
        graphics.drawString(string, 0, 0, 20);
        return image;
    }

    public final void paint(Graphics graphics, int x, int y, byte selected, ClipRect clipRect) {
        CachedBuffer cachedBuffer = CachedBuffer.get(this.cacheKey);
        Image image = (Image)cachedBuffer.image;
        if (image == null) {
            // An item with no area gets no image and draws nothing, and the cache stays empty so a
            // later paint tries again.
            if (this.width * this.height <= 0) {
                return;
            }
            image = BufferedTextItem.renderText(this.width, this.height, this.textFont, this.color, this.text);
            cachedBuffer.image = image;
        }
        cachedBuffer.touch();
        // Bit 24 of color asks for a filled background under the text; Graphics.setColor uses only
        // the low 24 bits, so the flag does not tint the rendered text.
        if ((this.color & 16777216) != 0) {
            graphics.setColor(this.display.getValue(11));
            graphics.fillRect(x, y, this.width, this.height);
        }
        graphics.drawImage(image, x, y, 20);
    }

    public final void setText(String string) {
        super.setText(string);
        // Dropping the cached image forces the next paint to render the new text.
        CachedBuffer.release(this.cacheKey);
    }

    public BufferedTextItem() {
        super(null, Theme.defaultInstance, "", 0, Font.getDefaultFont());
        try {
            BufferedTextItem.drawImageRegion(null, null, 0, 0, 0, 0, 0, 0, 0);
        }
        catch (Exception exception) {
            // Failure is ignored.
        }
    }

    /**
     * Intersects the clip with the destination rectangle, draws the whole image shifted so the
     * source region lands on it, then restores the caller's clip.
     */
    public static void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(destX, destY, width, height);
        // When mirrored, the region's offset is measured from the right edge: for an image 100
        // wide, srcX 10 and width 20, columns 10 to 30 become 70 to 90, so the image is drawn at
        // destX - 70.
        if (transform == 2) {
            // Horizontally flipped draw
            directGraphics.drawImage(image, destX - (image.getWidth() - srcX - width), destY - srcY, 20, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            directGraphics.drawImage(image, destX - srcX, destY - srcY, 20, 0);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
