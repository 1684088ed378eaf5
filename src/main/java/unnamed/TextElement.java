/*
 * Holds one styled run of text, or one image cell, together with its link target and style flags,
 * and turns them into drawable parts. The first constructor stores an image region in a seven-slot
 * metrics array (x, y, width, height, image width, image height, border) and unescapes the alt
 * text. The second stores a colour and can unescape the text itself. createFont maps style flags
 * to a Font, resolveColor maps colour flag bits to theme values, and createComponent builds a
 * Frame from the metrics.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class TextElement
{
    private int styleFlags;
    private int color;
    private String text;
    private String href;
    private String altText;
    private int[] metrics;
    Widget owner;
    public static final int[] sizeTable =
    {
        8, 0, 16
    };

    public TextElement(String text, String href, String altText, int regionX, int regionY, int regionWidth, int regionHeight, int imageWidth, int imageHeight, int border, int flags)
    {
        this.metrics = new int[7];
        // Negative region offsets are clamped to 0; the sizes are stored as given.
        this.metrics[0] = regionX > 0 ? regionX : 0;
        this.metrics[1] = regionY > 0 ? regionY : 0;
        this.metrics[2] = regionWidth;
        this.metrics[3] = regionHeight;
        this.metrics[4] = imageWidth;
        this.metrics[5] = imageHeight;
        this.metrics[6] = border;
        this.text = text;
        this.altText = altText != null ? unescapeHtml(altText) : null;
        // An empty link becomes null, so hasHref is false for "".
        this.href = nonEmptyOrNull(href);
        this.styleFlags = flags;
    }

    public TextElement(String text, String href, int color, int flags, boolean unescape)
    {
        if (unescape)
        {
            text = unescapeHtml(text);
        }

        this.text = text;
        this.href = nonEmptyOrNull(href);
        this.color = color;
        this.styleFlags = flags;
    }

    public TextElement(TextElement other)
    {
        this.styleFlags = other.styleFlags;
        this.color = other.color;
        this.text = other.text;
        this.href = other.href;
        this.altText = other.altText;
        // The metrics array is shared with other, not copied.
        this.metrics = other.metrics;
    }

    private int getSpecifiedWidth()
    {
        // The image size is used only when both image dimensions are positive; otherwise the
        // region width is used.
        if (this.metrics[4] > 0 && this.metrics[5] > 0)
        {
            return this.metrics[4];
        }
        else
        {
            return this.metrics[2];
        }
    }

    public final Frame createComponent(Theme display, TextLayout model)
    {
        Frame cell = new Frame(model, display, this.text, this.href,
                               this.metrics[0], this.metrics[1], this.metrics[2], this.metrics[3],
                               this.metrics[4], this.metrics[5]);

        // Any positive border value turns the border on.
        cell.setBordered(this.metrics[6] > 0);
        return cell;
    }

    public final int getColor()
    {
        return this.color;
    }

    public final int resolveColor(Theme display)
    {
        // Bit 16777216 selects theme value 10 and bit 33554432 selects theme value 12; the first
        // wins if both are set. Without either bit, the raw colour is returned unmasked.
        if ((this.color & 16777216) != 0)
        {
            return display.getValue(10);
        }
        else
            return (this.color & 33554432) != 0 ? display.getValue(12) : this.color;
    }

    public final String getRawText()
    {
        return this.text;
    }

    public final String getAltText()
    {
        return this.altText;
    }

    public final int getStyleFlags()
    {
        return this.styleFlags;
    }

    public final boolean hasFlag(int flag)
    {
        return (this.styleFlags & flag) != 0;
    }

    public static int combineFlags(int flags, int flag)
    {
        return flags | flag;
    }

    public static int clearFlags(int flags, int flag)
    {
        return flags & ~flag;
    }

    public static boolean hasLineStart(int flags, int flag)
    {
        return (flags & 32) != 0;
    }

    /**
     * Flag 2 adds bold, flag 4 italic, and flag 16 or 8 underline. Flags 4096, 8192 and 16384 pick
     * the monospace, proportional or system face, in that priority. Flags 512, 1024 and 2048 pick
     * size index 2, 1 or 0, where sizeTable holds Font.SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE.
     */
    public final Font createFont()
    {
        int style = 0;
        int size = TextLayout.touchEnabled;

        int face = 0;

        if (this.hasFlag(2))
        {
            style |= 1;
        }

        if (this.hasFlag(4))
        {
            style |= 2;
        }

        if (this.hasFlag(16) || this.hasFlag(8))
        {
            style |= 4;
        }

        if (this.hasFlag(4096))
        {
            face = 32;
        }
        else if (this.hasFlag(8192))
        {
            face = 64;
        }
        else if (this.hasFlag(16384))
        {
            face = 0;
        }

        if (this.hasFlag(512))
        {
            size = 2;
        }
        else if (this.hasFlag(1024))
        {
            size = 1;
        }
        else if (this.hasFlag(2048))
        {
            size = 0;
        }

        // The index is raised to at least TextLayout.fontSize, so with fontSize 1 a small-size
        // flag still gives a medium font; the result must stay within 0..2 to index sizeTable.
        size = Math.max(TextLayout.fontSize, size);
        return Font.getFont(face, style, sizeTable[size]);
    }

    private static String nonEmptyOrNull(String value)
    {
        return value != null && value.length() > 0 ? value : null;
    }

    public final String getHref()
    {
        return this.href;
    }

    public final boolean hasHref()
    {
        return this.href != null;
    }

    public final boolean hasMetrics()
    {
        return this.metrics != null;
    }

    public final String getText()
    {
        return this.text;
    }

    public final void setOwner(Widget component)
    {
        this.owner = component;
    }

    /**
     * A negative specified width means the width comes from the cached image named by text, or
     * from the cache's background image when that is not found. This reads metrics, so it applies
     * to elements from the first constructor or copies of them.
     */
    public final int getPreferredWidth()
    {
        if (this.getSpecifiedWidth() < 0)
        {
            ResourceCache cache = ResourceCache.getInstance();
            Image image = cache.getImage(this.text, null);

            if (image == null)
            {
                image = ResourceCache.getInstance().getBackground();
            }

            return image.getWidth();
        }
        else
        {
            return this.getSpecifiedWidth();
        }
    }

    public final int getRegionX()
    {
        return this.metrics[0];
    }

    public final int getRegionY()
    {
        return this.metrics[1];
    }

    public final int getRegionWidth()
    {
        return this.metrics[2];
    }

    public final int getRegionHeight()
    {
        return this.metrics[3];
    }

    private static String unescapeHtml(String text)
    {
        text = replace(text, "&lt;", "<");
        text = replace(text, "&gt;", ">");
        text = replace(text, "&nbsp;", " ");
        text = replace(text, "&quot;", "\"");
        text = replace(text, "&copy;", "\u00a9");
        text = replace(text, "&reg;", "\u00ae");
        // &amp; is replaced last so "&amp;lt;" becomes "&lt;" and not "<".
        text = replace(text, "&amp;", "&");
        return text;
    }

    /**
     * Replaces every non-overlapping occurrence from left to right, so replace("a--b--", "--",
     * "+") gives "a+b+". The source is returned unchanged when nothing matches.
     */
    public static String replace(String source, String oldSubstring, String replacement)
    {
        int start = 0;
        int index = 0;

        if ((index = source.indexOf(oldSubstring, start)) < 0)
        {
            return source;
        }
        else
        {
            StringBuffer buffer = new StringBuffer(source.length());

            while (index >= 0)
            {
                buffer.append(source.substring(start, index));
                buffer.append(replacement);
                start = index + oldSubstring.length();
                index = source.indexOf(oldSubstring, start);
            }

            buffer.append(source.substring(start));
            return buffer.toString();
        }
    }
}
