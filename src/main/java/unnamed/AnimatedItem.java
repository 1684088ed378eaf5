/*
 * Plays a frame-by-frame animation inside a fixed-size box and leaves the drawing of each frame to
 * a subclass's drawFrame. A subclass calls setFrameCount and then setFrame for each index to build
 * a table of durations and successor frames. start begins playback at frame 0 or resumes the
 * current frame, and update is polled with the current time to walk that table and report what
 * happened through a small result code. paint draws an optional background colour, then an image
 * region or a centred fallback background, then the current frame, then an optional border, all
 * clipped to the box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AnimatedItem extends Widget implements Animatable
{
    /**
     * Index of the frame being shown, or -1 when idle; paint draws no frame while it is negative.
     */
    private int currentFrame = -1;
    protected int[] frameDurations;
    protected int[] nextFrames;
    private long frameStart;
    private boolean playing;
    /**
     * Holds the stop frame minus one, as stored by setStopFrame; -1 means none.
     */
    protected int stopFrame = -1;
    private String imageName;
    private int offsetX;
    private int offsetY;
    private int imageWidth;
    private int imageHeight;
    private int imageX;
    private int imageY;
    private boolean mirror;
    private final int backgroundColor;
    private final int borderColor;

    public AnimatedItem(int w, int h, int bgColor, int borderColor)
    {
        super(w, h);
        this.backgroundColor = bgColor;
        this.borderColor = borderColor;
    }

    /**
     * Discards any earlier table and resets to idle. Every index should then be filled by
     * setFrame, because unfilled entries read as duration 0 and successor 0.
     */
    protected void setFrameCount(int count)
    {
        this.currentFrame = -1;
        this.frameDurations = new int[count];
        this.nextFrames = new int[count];
    }

    protected final void setFrame(int index, int duration, int nextFrame)
    {
        this.frameDurations[index] = duration;
        this.nextFrames[index] = nextFrame;
    }

    public final void setStopFrame(int frame)
    {
        // Stores frame - 1, so setStopFrame(3) makes update return 3 while frame index 2 is
        // current.
        this.stopFrame = frame - 1;
    }

    public final int processKey(int key)
    {
        return key;
    }

    public final void stop()
    {
        this.playing = false;
        this.currentFrame = -1;
    }

    public final void start(long now)
    {
        if (this.frameDurations != null && this.frameDurations.length != 0)
        {
            this.playing = true;

            // A frame already in progress is kept, so calling start after update has paused on a
            // frame restarts its timer without rewinding.
            if (this.currentFrame < 0)
            {
                this.currentFrame = 0;
            }

            this.frameStart = now;
        }
        else
        {
            this.playing = false;
            this.currentFrame = -1;
        }
    }

    /**
     * Returns 0 when nothing changed, 1 when the frame advanced, 2 when playback ended and 3 once
     * when the stop frame is showing. With durations {100, 100}, successors {1, -1} and start(0),
     * update(150) moves to frame 1 and returns 1, and update(300) finds successor -1, keeps frame
     * 1, stops and returns 2.
     */
    public final int update(long now)
    {
        if (this.playing)
        {
            if (this.currentFrame < 0)
            {
                this.playing = false;
                return 2;
            }

            // The elapsed time must strictly exceed the duration, so update(100) after start(0) on
            // a 100 ms frame still returns 0.
            if (now - this.frameStart > (long) this.frameDurations[this.currentFrame])
            {
                this.frameStart = now;
                int prevFrame = this.currentFrame;
                this.currentFrame = this.nextFrames[this.currentFrame];

                // A negative successor, or one pointing back at the same frame, ends playback and
                // leaves the last frame visible.
                if (this.currentFrame >= 0 && this.currentFrame != prevFrame)
                {
                    return 1;
                }

                this.currentFrame = prevFrame;
                this.playing = false;
                return 2;
            }

            // Checked only on calls where the frame did not advance; the stop frame is cleared so
            // this code is reported once.
            if (this.currentFrame == this.stopFrame)
            {
                this.stopFrame = -1;
                return 3;
            }
        }

        return 0;
    }

    public final int getKind()
    {
        return 7;
    }

    public final int getHeight()
    {
        // Two extra pixels of height leave room for the one-pixel downward shift that paint
        // applies.
        return this.height + 2;
    }

    public final void setImage(String name, int offsetX, int offsetY, boolean mirror, int imageWidth, int imageHeight, int imageX, int imageY)
    {
        this.imageName = name;
        this.mirror = mirror;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.imageX = imageX;
        this.imageY = imageY;
    }

    public final int getMinWidth()
    {
        return this.width;
    }

    public void paint(Graphics g, int x, int y, byte flags, ClipRect clip)
    {
        ++y;
        ClipRect innerClip = clip.intersect(x, y, this.width, this.height);
        innerClip.applyClip(g);

        // A negative background or border colour turns that layer off.
        if (this.backgroundColor >= 0)
        {
            g.setColor(this.backgroundColor);
            g.fillRect(x, y, this.width, this.height);
        }

        if (this.imageName != null)
        {
            int imgX = this.imageX;
            int imgY = this.imageY;

            Image bgImage = imageCache.getImage(this.imageName, null);

            if (bgImage != null)
            {
                // Pulls the source region back so it ends at the image's right or bottom edge;
                // with imageX 90, imageWidth 20 and a 100-pixel-wide image, imgX becomes 80.
                if (imgX + this.imageWidth > bgImage.getWidth())
                {
                    imgX = bgImage.getWidth() - this.imageWidth;
                }

                if (imgY + this.imageHeight > bgImage.getHeight())
                {
                    imgY = bgImage.getHeight() - this.imageHeight;
                }

                // The region is drawn only when neither clamped offset is negative.
                if (imgX >= 0 && imgY >= 0)
                {
                    Widget.drawImageRegion(g, bgImage, imgX, imgY, this.imageWidth, this.imageHeight,
                                           this.mirror ? 2 : 0, x + this.offsetX, y + this.offsetY);
                }
            }
            else
            {
                // When getImage returns null, the cache's background image is centred in the box
                // and cropped if it is larger. A 60-pixel-wide background in a 40-pixel box gives
                // srcX 10, drawWidth 40 and no horizontal offset.
                bgImage = imageCache.getBackground();

                int srcX = 0;
                int srcY = 0;
                int drawWidth = bgImage.getWidth();
                int drawHeight = bgImage.getHeight();

                if (drawWidth > this.width)
                {
                    srcX = (drawWidth - this.width) / 2;
                    drawWidth = this.width;
                }

                if (drawHeight > this.height)
                {
                    srcY = (drawHeight - this.height) / 2;
                    drawHeight = this.height;
                }

                Widget.drawImageRegion(g, bgImage, srcX, srcY, drawWidth, drawHeight, 0, x + (this.width - drawWidth) / 2, y + (this.height - drawHeight) / 2);
            }
        }

        if (this.currentFrame >= 0)
        {
            this.drawFrame(g, this.currentFrame, x, y);
        }

        if (this.borderColor >= 0)
        {
            g.setColor(this.borderColor);
            g.drawRect(x, y, this.width, this.height);
        }

        // The inner clip is handed back through ClipRect.recycle, and the caller's clip is
        // reapplied so that later drawing uses it.
        ClipRect.recycle(innerClip);
        clip.applyClip(g);
    }

    public String getText()
    {
        return null;
    }

    public abstract void drawFrame(Graphics g, int frame, int x, int y);
}
