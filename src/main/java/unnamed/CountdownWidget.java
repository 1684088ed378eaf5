/*
 * Shows a countdown as mm:ss text, centred inside an optional frame taken from the theme's
 * disabledStyle. Width and height are fixed at construction from the first text, one spare digit
 * and the frame's borders. update() is polled and lowers the remaining seconds by the whole
 * seconds of wall-clock time since the last tick. It returns 0 when nothing changed, 1 when the
 * text changed and 2 once the count is at zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CountdownWidget extends Widget implements Animatable {
    private int secondsLeft;
    private String timeText;
    private long lastTickMillis;

    public CountdownWidget(Theme style, int seconds) {
        // A negative start is clamped to zero, so update() reports the end at once.
        if (seconds < 0) {
            seconds = 0;
        }

        this.display = style;
        this.secondsLeft = seconds;
        this.timeText = formatSeconds(this.secondsLeft);
        this.lastTickMillis = System.currentTimeMillis();
        this.height = font.getHeight();
        // The size allows one digit's width plus 2 pixels beyond the starting text.
        this.width = font.stringWidth(this.timeText) + font.stringWidth("0") + 2;
        if (style.disabledStyle != null) {
            this.width += style.disabledStyle.getLeftWidth() + style.disabledStyle.getRightWidth();
            this.height += style.disabledStyle.getBottomHeight() + style.disabledStyle.getTopHeight() + 2;
        }

    }

    // formats as mm:ss
    private static String formatSeconds(int totalSeconds) {
        // For example, 125 gives "02:05". Minutes have no upper cap, so 6000 gives "100:00".
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;
        String secondsText = String.valueOf(seconds);
        String minutesText = String.valueOf(minutes);
        if (minutesText.length() == 1) {
            minutesText = "0" + minutesText;
        }

        if (secondsText.length() == 1) {
            secondsText = ":0" + secondsText;
        } else {
            secondsText = ":" + secondsText;
        }

        return minutesText + secondsText;
    }

    public final void paint(Graphics graphics, int x, int y, byte state, ClipRect clip) {
        int innerWidth = this.width - 2;
        ++x;
        if (this.display.disabledStyle != null) {
            ++y;
            this.display.disabledStyle.draw(graphics, x, y, innerWidth, this.height - 2);
            y += this.display.disabledStyle.getTopHeight();
            innerWidth -= this.display.disabledStyle.getLeftWidth();
            x += this.display.disabledStyle.getLeftWidth();
            innerWidth -= this.display.disabledStyle.getRightWidth();
        }

        // This centres the text within the width left after the frame's left and right borders are
        // removed.
        x += (innerWidth - font.stringWidth(this.timeText)) / 2;
        y += font.getHeight();
        graphics.setFont(font);
        graphics.setColor(this.display.getValue(24));
        // Anchor 36 is BOTTOM|LEFT, so the text sits on the line one font height below the top.
        graphics.drawString(this.timeText, x, y, 36);
    }

    public final void start(long time) {
    }

    public final int update(long time) {
        if (this.secondsLeft == 0) {
            // Once the count reaches zero, every later call returns 2 without reading the clock.
            return 2;
        } else {
            long now;
            if ((now = System.currentTimeMillis()) - this.lastTickMillis >= 1000L) {
                // All whole seconds that passed are subtracted, so a 2.5 s gap drops 2 seconds.
                // The half second left over is lost, because lastTickMillis is then set to the
                // current time.
                this.secondsLeft = (int) ((long) this.secondsLeft - (now - this.lastTickMillis) / 1000L);
                if (this.secondsLeft < 0) {
                    this.secondsLeft = 0;
                }

                this.timeText = formatSeconds(this.secondsLeft);
                this.lastTickMillis = System.currentTimeMillis();
                return 1;
            } else {
                return 0;
            }
        }
    }

    public final int getKind() {
        return 12;
    }

    public final int getMinWidth() {
        // The minimum width is the fixed width chosen in the constructor.
        return this.width;
    }
}
