/*
 * Lets the user take a photo with the device camera and shows it scaled to fit the item. One
 * Player and one VideoControl are shared by all instances; the first constructor sets them up by
 * trying image and then video capture locators. activate starts a full-canvas preview and marks
 * the item as capturing. In processKey, action 7 starts a thread that runs run to take the
 * snapshot, and actions 1 and 2 cancel the preview. run stores the snapshot bytes, scales the
 * image, then requests layout and a repaint. paint shows the capture button until an image exists,
 * with the caption below.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import uclient.Main.UMidlet;

public final class CameraItem extends Widget implements Runnable
{
    private static Player player = null;
    private static VideoControl video = null;
    /**
     * Set by the first constructor call, so discovery runs only once, even when it finds no
     * camera.
     */
    private static boolean initialized = false;
    private static boolean supported = false;
    /**
     * Encoding string passed to getSnapshot; discovery may switch it to jpg or to null.
     */
    private static String imgType = "encoding=jpeg";
    private String capturedCaption;
    private int maxHeight;
    private Button captionItem;
    private ItemContainer captureButton;
    /**
     * Encoded snapshot bytes returned by getSnapshotData; null until a capture succeeds.
     */
    private byte[] snapshotData;
    private Image snapshotImage;
    /**
     * True while a preview is running and the item holds the screen's lock.
     */
    private boolean capturing;

    public CameraItem(Theme display, int width, int maxHeight, String previewText, String capturedCaption, String buttonText)
    {
        this.display = display;
        this.width = width;
        this.maxHeight = maxHeight;
        this.capturedCaption = capturedCaption;
        this.captionItem = new Button(display, previewText, width / 2, width);
        this.captureButton = new ItemContainer(display, width, (byte) 2);

        if (!initialized)
        {
            initialized = true;
            supported = false;

            try
            {
                // Locators are tried in order, and the first player that yields a VideoControl is
                // kept.
                String[] locators = new String[]
                {
                    "capture://image", "capture://video"
                };

                for (int i = 0; i < locators.length; ++i)
                {
                    try
                    {
                        // Failures here are ignored so that the next locator is still tried.
                        player = Manager.createPlayer(locators[i]);
                        player.realize();
                        video = (VideoControl) player.getControl("VideoControl");
                    }
                    catch (Exception e)
                    {
                    }

                    if (video != null)
                    {
                        break;
                    }

                    // A player without a video control is closed before the next locator is tried.
                    if (player != null)
                    {
                        try
                        {
                            player.close();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }

                if (video != null)
                {
                    // The preview is drawn directly onto the main canvas. supported is set only
                    // after this call returns, so an exception here leaves the item unsupported.
                    video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, Widget.mainCanvas);
                    supported = true;
                    String encodings = System.getProperty("video.snapshot.encodings");

                    // Keeps jpeg if listed, else uses jpg if listed, otherwise the default encoding
                    // (null), also when the device lists no encodings.
                    if (encodings == null || encodings.indexOf("jpeg") < 0)
                    {
                        if (encodings != null && encodings.indexOf("jpg") >= 0)
                        {
                            imgType = "encoding=jpg";
                        }
                        else
                        {
                            imgType = null;
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        // Without camera support the button shows a string from UMidlet.langStrings instead of
        // buttonText.
        captureButton.addText(0, supported ? buttonText : UMidlet.langStrings[20], display);
        captureButton.setParent(this);
    }

    public final void paint(Graphics g, int x, int y, byte flags, ClipRect clip)
    {
        // Content starts one pixel below y; getHeight and hitTest account for the same offset.
        ++y;
        int captionY;

        if (this.snapshotImage != null)
        {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, and the x position centres the image
            // horizontally.
            g.drawImage(this.snapshotImage, x + (this.width - this.snapshotImage.getWidth()) / 2, y, 20);
            // Leaves a two-pixel gap between the snapshot and the caption.
            captionY = y + (this.snapshotImage.getHeight() + 2);
        }
        else
        {
            this.captureButton.paint(g, x, y, (byte) 0, clip);
            captionY = y + this.captureButton.getHeight();
        }

        this.captionItem.paint(g, x + (this.width - this.captionItem.getWidth()) / 2, captionY, flags, clip);
    }

    public final boolean isSelectable()
    {
        return true;
    }

    public final int getKind()
    {
        return 10;
    }

    public final int getHeight()
    {
        // The snapshot case adds two more pixels for the gap that paint leaves below the image.
        return this.snapshotImage == null ? this.captureButton.getHeight() + this.captionItem.getHeight() + 2 : this.snapshotImage.getHeight() + this.captionItem.getHeight() + 2 + 2;
    }

    public final int getFocusBottom()
    {
        return 0;
    }

    public final int getFocusTop()
    {
        return this.captionItem.getHeight();
    }

    protected final int getTooltipY()
    {
        // Places the tooltip at the top edge of the caption button.
        return this.getHeight() - this.captionItem.getHeight();
    }

    /**
     * Hides and releases the preview but keeps the player, so startPreview can start it again;
     * exceptions are ignored.
     */
    private static void stopPreview()
    {
        try
        {
            video.setVisible(false);
            player.stop();
            player.deallocate();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Shows the preview stretched over the whole main canvas; returns false when there is no
     * camera or when starting fails.
     */
    private static boolean startPreview()
    {
        if (!supported)
        {
            return false;
        }
        else
        {
            try
            {
                player.start();
                video.setDisplayLocation(0, 0);
                video.setDisplaySize(Widget.mainCanvas.getWidth(), Widget.mainCanvas.getHeight());
                video.setVisible(true);
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }
    }

    public final int processKey(int action)
    {
        // Action 7 leaves capturing set; the capture thread clears it when it finishes.
        if (action == 7)
        {
            if (this.capturing)
            {
                (new Thread(this)).start();
            }

            this.findAncestorScreen().unlockItem();
        }
        else if (action == 1 || action == 2)
        {
            // Actions 1 and 2 cancel a running preview without taking a picture.
            if (this.capturing)
            {
                stopPreview();
            }

            this.capturing = false;
            this.findAncestorScreen().unlockItem();
        }

        return 0;
    }

    public final boolean activate()
    {
        // Starting the preview is what makes the item locked; a second call while capturing
        // returns false.
        if (!this.capturing && startPreview())
        {
            this.capturing = true;
            return true;
        }
        else
        {
            return false;
        }
    }

    public final byte[] getSnapshotData()
    {
        return this.snapshotData;
    }

    /**
     * Runs on its own thread, started by processKey. On any exception the preview is stopped and
     * snapshotImage keeps its earlier value.
     */
    public final void run()
    {
        try
        {
            // The caption is replaced by capturedCaption only on the first capture.
            boolean firstCapture = this.snapshotData == null;
            video.setVisible(false);
            this.snapshotData = video.getSnapshot(imgType);
            stopPreview();

            if (firstCapture)
            {
                this.captionItem = new Button(this.display, this.capturedCaption, this.width / 2, this.width);
            }

            this.snapshotImage = resize(this.snapshotData, this.width, this.maxHeight);
        }
        catch (Exception e)
        {
            stopPreview();
        }

        this.capturing = false;
        // Relayout is needed because getHeight changes once a snapshot image exists.
        this.propagateLayout(false, true);

        if (Widget.mainCanvas != null)
        {
            Widget.mainCanvas.repaint();
        }
    }

    /**
     * Keeps the aspect ratio. A 640x480 snapshot fitted to width 120 and maximum height 200
     * becomes 120x90. A 480x640 one with maximum height 100 first gets height 160, so it is
     * limited to 100 high and 75 wide.
     */
    private Image resize(byte[] data, int maxWidth, int maxHeight)
    {
        Image snapshot = Image.createImage(data, 0, data.length);
        int sW = snapshot.getWidth();
        int sH = snapshot.getHeight();
        int dstWidth = maxWidth;
        int dstHeight = (maxWidth * sH) / sW;

        if (dstHeight > maxHeight)
        {
        	dstHeight = maxHeight;
        	dstWidth = (maxHeight * sW) / sH;
        }
        
        return scalePixels(snapshot, dstWidth, dstHeight);
    }

    // Nearest-neighbour scaling of the decoded snapshot.
    private static Image scalePixels(Image image, int dstWidth, int dstHeight) {
        int sW = image.getWidth();
        int sH = image.getHeight();
        int[] sourcePixels = new int[sW * sH];
        image.getRGB(sourcePixels, 0, sW, 0, 0, sW, sH);
        int[] resizedPixels = new int[dstWidth * dstHeight];
        for (int y = 0; y < dstHeight; y++) {
            // Destination row y reads source row y*sH/dstHeight, and column x reads x*sW/dstWidth;
            // integer division keeps both below the source size.
            for (int dstOffset = y * dstWidth,
                srcOffset = (y * sH) / dstHeight * sW,
                x = 0;
                    x < dstWidth; x++) {
                resizedPixels[dstOffset + x] = sourcePixels[srcOffset + (x * sW) / dstWidth];
            }
        }

        // The pixel array is read as ARGB with alpha processing on.
        return Image.createRGBImage(resizedPixels, dstWidth, dstHeight, true);
    }

    /**
     * Only the caption button responds. The point is moved into the caption's own space by
     * removing the image or button height, the one-pixel top offset and the centring offset.
     */
    protected final boolean hitTest(int x, int y)
    {
        int captionY;

        if (this.snapshotImage != null)
        {
            captionY = y - (this.snapshotImage.getHeight() + 2);
        }
        else
        {
            captionY = y - this.captureButton.getHeight();
        }

        x -= (this.width - this.captionItem.getWidth()) / 2;
        --captionY;
        return this.captionItem.hitTest(x, captionY);
    }
}
