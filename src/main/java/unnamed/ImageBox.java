package unnamed;

import javax.microedition.lcdui.Image;

import uclient.Main.UMidlet;

/**
 * Image label whose script methods are dispatched by name hash in invoke.
 */
public final class ImageBox extends LabelItem implements Drawable {
    public ImageBox(String imageName) {
        super(imageName, 0, 0, 0, 0, 0, 0, false);
    }

    public ImageBox(String imageName, int flags, int width, int height, int constraint) {
        super(imageName, 0, 0, flags, width, height, constraint, false);
    }

    public ImageBox(String imageName, int flags, int width, int height, int constraint, boolean preload) {
        super(imageName, 0, 0, flags, width, height, constraint, false);
        if (preload && ResourceCache.getInstance().getImage(imageName, null) == null) {
            ResourceCache.getInstance().awaitImage(imageName);
        }
    }

    public ImageBox(String imageName, int x, int y, int flags, int width, int height, int constraint) {
        super(imageName, x, y, flags, width, height, constraint, false);
    }

    public ImageBox(String imageName, int x, int y, int flags, int width, int height, int constraint, boolean option) {
        super(imageName, x, y, flags, width, height, constraint, option);
    }

    public ImageBox(String imageName, byte attr, int flags) {
        super(imageName, 0, 0, flags, attr, (byte) 0, 0, 0);
    }

    public ImageBox(String imageName, byte attr1, byte attr2, byte attr3, byte attr4) {
        super(imageName, 0, 0, 0, attr1, attr2, attr3, attr4);
    }

    public ImageBox(String imageName, int x, int y, int flags, byte attr1, byte attr2, byte attr3, byte attr4) {
        super(imageName, x, y, flags, attr1, attr2, attr3, attr4);
    }

    public final int getMinWidth() {
        return this.minWidth;
    }

    public final int getMinHeight() {
        return this.minHeight;
    }

    /**
     * Unknown hashes throw IllegalArgumentException, as does a size query that finds no fixed size
     * and no image.
     */
    @Override
    public final Object invoke(ScriptRunner interpreter, String name, int hash, Node[] args) {
        switch (hash) {
            case -1180125369:
                if (this.visible) {
                    return UMidlet.TRUE_BOOL;
                }
                return UMidlet.FALSE_BOOL;
            case 3169218:
                return UMidlet.boxInteger(this.minWidth);
            case 3169219:
                return UMidlet.boxInteger(this.minHeight);
            case 3526710:
                this.minWidth = (Integer) args[0].evaluate(interpreter);
                return null;
            case 3526711:
                this.minHeight = (Integer) args[0].evaluate(interpreter);
                return null;
            case 98245361:
                return this.userData;
            case 109327613:
                this.userData = args[0].evaluate(interpreter);
                return this.userData;
            // When fixedWidth is nonzero this returns fixedHeight. The paired case below checks
            // fixedHeight and returns fixedWidth.
            case 474985501:
                if (this.fixedWidth != 0) {
                    return UMidlet.boxInteger(this.fixedHeight);
                }
                Image img = Component.imageCache.getImage(this.imageName, null);
                if (img != null) {
                    return UMidlet.boxInteger(img.getHeight());
                }
                // without an image, falls through to the width query
            case 1968952336:
                if (this.fixedHeight != 0) {
                    return UMidlet.boxInteger(this.fixedWidth);
                }
                Image img2 = Component.imageCache.getImage(this.imageName, null);
                if (img2 != null) {
                    return UMidlet.boxInteger(img2.getWidth());
                }
                break;
            case 590631156:
                this.imageName = args[0].evaluate(interpreter).toString();
                return null;
            case 1397462543:
                // Removed and re-added so the container places the item again under the new
                // alignment.
                byte alignment = ((Integer) args[0].evaluate(interpreter)).byteValue();
                if (this.attachable != null) {
                    this.attachable.remove(this);
                    this.alignment2 = alignment;
                    this.attachable.add(this);
                } else {
                    this.alignment2 = alignment;
                }
                return null;
            case 1984957055:
                this.visible = ((Boolean) args[0].evaluate(interpreter)).booleanValue();
                return null;
            case 1988127675:
                return UMidlet.boxInteger(this.alignment2);
        }
        throw new IllegalArgumentException();
    }
}
