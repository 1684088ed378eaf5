/*
 * A positioned drawable with three modes, chosen by what font holds. When font is null it draws a
 * region of a cached image named by text. When font is a MIDP Font it draws text. When font is a
 * StyledLabel it paints that label. In image mode, alignment and color are reused as the source x
 * and y. In StyledLabel mode they hold vertical and horizontal alignment codes. matchesFont tells
 * whether a text item already has the given text, colour, style, alignment and size.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LabelItem extends Element {
    private int alignment;
    private int color;
    protected String text;
    private boolean mirrored;
    private final Object font;

    /**
     * This builds image mode: alignment and color are the source x and y within the image, width
     * and height give the region, and mirrored selects transform 2 instead of 0.
     */
    public LabelItem(String text, int x, int y, int alignment, int color, int width, int height, boolean mirrored) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.alignment = alignment;
        this.color = color;
        this.width = width;
        this.height = height;
        this.mirrored = mirrored;
        this.font = null;
    }

    /**
     * This builds StyledLabel mode. The alignment argument is read as the vertical code and the
     * color argument as the horizontal code, where 1 centres and 2 anchors at the far edge. text
     * stays null.
     */
    public LabelItem(StyledLabel font, int x, int y, int color, int alignment) {
        this.x = x;
        this.y = y;
        this.alignment = alignment;
        this.color = color;
        this.width = 0;
        this.height = 0;
        this.font = font;
    }

    /**
     * Maps codes to MIDP constants: horizontal 2 to RIGHT (8), 3 to HCENTER (1), else LEFT (4);
     * vertical 2 to BASELINE (64), 3 to BOTTOM (32), else TOP (16); size 1 to SMALL, 2 to MEDIUM,
     * else LARGE.
     */
    public LabelItem(String text, int x, int y, int color, byte fontSize, byte fontStyle, int hAlign, int vAlign) {
        int alignment;
        if (hAlign == 2) {
            alignment = 8;
        } else if (hAlign == 3) {
            alignment = 1;
        } else {
            alignment = 4;
        }

        if (vAlign == 2) {
            alignment |= 64;
        } else if (vAlign == 3) {
            alignment |= 32;
        } else {
            alignment |= 16;
        }

        if (fontSize == 1) {
            fontSize = 8;
        } else if (fontSize == 2) {
            fontSize = 0;
        } else {
            fontSize = 16;
        }

        // Style codes 1 and 2 pass through as STYLE_BOLD and STYLE_ITALIC; any other code becomes
        // STYLE_PLAIN.
        if (fontStyle == 1) {
            fontStyle = 1;
        } else if (fontStyle == 2) {
            fontStyle = 2;
        } else {
            fontStyle = 0;
        }

        // The font keeps the face of the shared Widget font and changes only style and size.
        this.font = Font.getFont(Widget.font.getFace(), fontStyle, fontSize);
        this.text = text;
        this.x = x;
        this.y = y;
        this.alignment = alignment;
        this.color = color;
        this.width = 0;
        this.height = 0;
    }

    public final void setOrigin(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY, ClipRect clip) {
        drawContent(graphics, offsetX, offsetY);
    }

    public final void drawContent(Graphics graphics, int offsetX, int offsetY) {
        if (this.font == null) {
            // image mode: alignment and color hold the source x and y
            int width = this.width;
            int height = this.height;
            Image image;
            if ((image = Widget.imageCache.getImage(this.text, null)) != null) {
                // The region is clipped to the image: with an image 64 wide, source x 50 and width
                // 20, the width becomes 14.
                if (width + this.alignment > image.getWidth()) {
                    width = image.getWidth() - this.alignment;
                }

                if (height + this.color > image.getHeight()) {
                    height = image.getHeight() - this.color;
                }

                // If clipping leaves no area, the whole image size is passed instead, starting
                // from the same source point.
                if (width > 0 && height > 0) {
                    Widget.drawImageRegion(graphics, image, this.alignment, this.color, width, height, this.mirrored ? 2 : 0, offsetX + this.x, offsetY + this.y);
                } else {
                    Widget.drawImageRegion(graphics, image, this.alignment, this.color, image.getWidth(), image.getHeight(), this.mirrored ? 2 : 0, offsetX + this.x, offsetY + this.y);
                }
            }
        } else {
            if (this.font instanceof Font) {
                graphics.setFont((Font) this.font);
                graphics.setColor(this.color);
                graphics.drawString(this.text, offsetX + this.x, offsetY + this.y, this.alignment);
            } else {
                StyledLabel label = (StyledLabel) this.font;
                int vertical = this.alignment;
                int horizontal = this.color;
                // Vertical code 1 lifts the label by half its height, so a 20-pixel label moves up
                // 10. Code 2 lifts it by its full height, so y marks the bottom edge.
                if (vertical == 1) {
                    offsetY -= label.getHeight() / 2;
                } else if (vertical == 2) {
                    offsetY -= label.getHeight();
                }

                if (horizontal == 1) {
                    offsetX -= label.getWidth() / 2;
                } else if (horizontal == 2) {
                    offsetX -= label.getWidth();
                }

                label.paint(graphics, offsetX + this.x, offsetY + this.y, (byte) 0, null);
            }

        }
    }

    /**
     * The fields are compared in this order: mode, colour, text, style, alignment, size. The codes
     * are converted as in the text constructor, so an item built from the same arguments matches.
     * text must not be null.
     */
    public final boolean matchesFont(String text, int color, byte sizeCode, byte styleCode, byte hAlign, byte vAlign) {
        boolean matches;
        if (!(this.font instanceof Font)) {
            matches = false;
        } else if (this.color != color) {
            matches = false;
        } else if (!text.equals(this.text)) {
            matches = false;
        } else {
            if (styleCode == 1) {
                styleCode = 1;
            } else if (styleCode == 2) {
                styleCode = 2;
            } else {
                styleCode = 0;
            }

            if (styleCode != ((Font) this.font).getStyle()) {
                matches = false;
            } else {
                int alignment;
                if (hAlign == 2) {
                    alignment = 8;
                } else if (hAlign == 3) {
                    alignment = 1;
                } else {
                    alignment = 4;
                }

                if (vAlign == 2) {
                    alignment |= 64;
                } else if (vAlign == 3) {
                    alignment |= 32;
                } else {
                    alignment |= 16;
                }

                if (this.alignment != alignment) {
                    matches = false;
                } else {
                    if (sizeCode == 1) {
                        sizeCode = 8;
                    } else if (sizeCode == 2) {
                        sizeCode = 0;
                    } else {
                        sizeCode = 16;
                    }

                    if (sizeCode != ((Font) this.font).getSize()) {
                        matches = false;
                    } else {
                        matches = true;
                    }
                }
            }
        }
        return matches;
    }
}
