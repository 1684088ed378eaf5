/*
 * ImageBox is a LabelItem built either from an image name with an optional position, source region
 * and mirroring, or from text with colour, font size, style and alignment. Most constructors only
 * forward to the matching superclass constructor; one can also call ResourceCache.awaitImage when
 * the image is not yet cached. Scripts read and change visibility, position, id, text, size, layer
 * and visibility through invoke, chosen by a name hash.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import uclient.Main.UMidlet;

public final class ImageBox extends LabelItem implements Scriptable {
    public ImageBox(String imageName) {
        super(imageName, 0, 0, 0, 0, 0, 0, false);
    }

    public ImageBox(String imageName, int srcX, int srcY, int width, int height) {
        super(imageName, 0, 0, srcX, srcY, width, height, false);
    }

    public ImageBox(String imageName, int srcX, int srcY, int width, int height, boolean preload) {
        super(imageName, 0, 0, srcX, srcY, width, height, false);
        // Waits only when the image is not already cached; getImage is called with no listener.
        if (preload && ResourceCache.getInstance().getImage(imageName, null) == null) {
            ResourceCache.getInstance().awaitImage(imageName);
        }
    }

    public ImageBox(String imageName, int x, int y, int srcX, int srcY, int width, int height) {
        super(imageName, x, y, srcX, srcY, width, height, false);
    }

    public ImageBox(String imageName, int x, int y, int srcX, int srcY, int width, int height, boolean mirrored) {
        super(imageName, x, y, srcX, srcY, width, height, mirrored);
    }

    public ImageBox(String text, byte fontSize, int color) {
        super(text, 0, 0, color, fontSize, (byte) 0, 0, 0);
    }

    public ImageBox(String text, byte fontSize, byte fontStyle, byte hAlign, byte vAlign) {
        super(text, 0, 0, 0, fontSize, fontStyle, hAlign, vAlign);
    }

    public ImageBox(String text, int x, int y, int color, byte fontSize, byte fontStyle, byte hAlign, byte vAlign) {
        super(text, x, y, color, fontSize, fontStyle, hAlign, vAlign);
    }

    /**
     * Both minimum sizes return the x and y fields as they stand.
     */
    public final int getMinWidth() {
        return this.x;
    }

    public final int getMinHeight() {
        return this.y;
    }

    @Override
    public final Object invoke(ScriptRunner interpreter, String name, int hash, Node[] args) {
        // A hash that no case matches, or a size query that ends at the break below, throws
        // IllegalArgumentException.
        switch (hash) {
            case -1180125369:
                if (this.visible) {
                    return UMidlet.TRUE_BOOL;
                }
                return UMidlet.FALSE_BOOL;
            case 3169218:
                return UMidlet.boxInteger(this.x);
            case 3169219:
                return UMidlet.boxInteger(this.y);
            case 3526710:
                // The argument must evaluate to an Integer; any other value throws
                // ClassCastException.
                this.x = (Integer) args[0].evaluate(interpreter);
                return null;
            case 3526711:
                this.y = (Integer) args[0].evaluate(interpreter);
                return null;
            case 98245361:
                return this.id;
            case 109327613:
                // Returns the newly stored value, whatever its type.
                this.id = args[0].evaluate(interpreter);
                return this.id;
            // When width is nonzero this returns height. The paired case below checks
            // height and returns width.
            case 474985501:
                if (this.width != 0) {
                    return UMidlet.boxInteger(this.height);
                }
                // Here text holds the image name; a null listener only reads the cache.
                Image img = Widget.imageCache.getImage(this.text, null);
                if (img != null) {
                    return UMidlet.boxInteger(img.getHeight());
                }
                // without an image, falls through to the width query
            case 1968952336:
                if (this.height != 0) {
                    return UMidlet.boxInteger(this.width);
                }
                Image img2 = Widget.imageCache.getImage(this.text, null);
                if (img2 != null) {
                    return UMidlet.boxInteger(img2.getWidth());
                }
                // Neither a stored size nor an image: the break leads to the
                // IllegalArgumentException after the switch.
                break;
            case 590631156:
                this.text = args[0].evaluate(interpreter).toString();
                return null;
            case 1397462543:
                // The evaluated Integer is cut to a byte.
                byte alignment = ((Integer) args[0].evaluate(interpreter)).byteValue();
                // The layer changes only while the child is detached, so the parent receives the
                // child again with the new layer.
                if (this.parent != null) {
                    this.parent.removeChild(this);
                    this.layer = alignment;
                    this.parent.addChild(this);
                } else {
                    this.layer = alignment;
                }
                return null;
            case 1984957055:
                this.visible = ((Boolean) args[0].evaluate(interpreter)).booleanValue();
                return null;
            case 1988127675:
                return UMidlet.boxInteger(this.layer);
        }
        throw new IllegalArgumentException();
    }
}
