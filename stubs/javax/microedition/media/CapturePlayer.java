/*
 * Takes its state only through realize, prefetch and start, each calling the one before, and
 * through stop, deallocate and close. getSnapshot needs the player realized and not closed.
 * Listeners, loop count and media time are ignored.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

/**
 * STAND-IN for a phone camera: a Player with a VideoControl whose snapshot is a real picture.
 * The picture is the file named by the system property "uclient.camera" when set, else a drawn
 * test card (gradient, frame, time) of 320x240. Encodings: "encoding=jpeg"/"jpg" give JPEG,
 * anything else PNG. The viewfinder shows nothing (no video device).
 */
final class CapturePlayer implements Player, VideoControl {

    private int state = UNREALIZED;
    private int shots;

    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state == CLOSED || state == UNREALIZED) {
            throw new IllegalStateException("camera not realized");
        }
        try {
            String file = System.getProperty("uclient.camera");
            if (file != null && new File(file).isFile()) {
                InputStream in = new FileInputStream(file);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0;) {
                        out.write(buf, 0, n);
                    }
                    return out.toByteArray();
                } finally {
                    in.close();
                }
            }
            shots++;
            BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setPaint(new GradientPaint(0, 0, new Color(40, 90, 200), 320, 240, new Color(250, 200, 60)));
            g.fillRect(0, 0, 320, 240);
            g.setColor(Color.WHITE);
            g.drawRect(10, 10, 299, 219);
            g.fillOval(130, 70, 60, 60);
            g.setFont(new Font("SansSerif", Font.BOLD, 22));
            g.drawString("camera stand-in #" + shots, 40, 180);
            g.dispose();
            String format = imageType != null && (imageType.indexOf("jpeg") >= 0 || imageType.indexOf("jpg") >= 0) ? "jpeg" : "png";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
    }

    /**
     * Returns null for every mode, whereas an MMAPI player returns a GUI item for
     * USE_GUI_PRIMITIVE.
     */
    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
    }

    public void setVisible(boolean visible) {
    }

    public void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() {
        prefetch();
        state = STARTED;
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        if (state == STARTED || state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/x-raw";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener l) {
    }

    public void removePlayerListener(PlayerListener l) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type != null && (type.equals("VideoControl") || type.endsWith(".VideoControl")) ? this : null;
    }
}
