package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * STAND-IN for the Nokia UI API's DirectUtils, which no served jar holds.
 * Only the members the program calls, done with plain MIDP 2.0 calls.
 */
public final class DirectUtils {

    private DirectUtils() {
    }

    /** A mutable image of the given size, filled with the colour (MIDP mutable images keep no alpha). */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
