/*
 * Runs a credits screen. The constructor splits one text into lines at '^' marks or where the
 * default font's running width passes 220, and scatters 25 fixed star points. Each draw call
 * paints the starfield and a label, moves every line up one pixel while the last line is still
 * inside the span, and shades each line by its own alpha. Lines fade in from baseY until 40 pixels
 * below the span's top, then fade out above that. The caller calls draw once per frame and polls
 * isFinished with a y limit to learn when the last line has risen far enough.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Credits
{
    /**
     * Star coordinates in pairs: x at each even index and y at the odd index after it, so 50 ints
     * give 25 stars.
     */
    public int[] stars;
    public String[] lines;
    public int[] lineAlpha;
    public int[] lineY;
    /**
     * Height of the band the lines scroll through, measured upward from baseY.
     */
    public int scrollSpan;
    public byte lineHeight = 18;
    public int baseY;

    /**
     * Leaves lines, lineY and lineAlpha null and the stars all zero, so draw and isFinished need
     * the other constructor.
     */
    public Credits()
    {
        this.stars = new int[50];
    }

    public Credits(String text, int scrollSpan, int baseY)
    {
        this.stars = new int[50];
        this.initStars();
        this.scrollSpan = scrollSpan;
        this.baseY = baseY;
        char[] chars = text.toLowerCase().toCharArray();
        short lineWidth = 0;
        byte lineCount = 0;
        int lineStart = 0;
        // Holds up to 80 lines; only the first lineCount slots are copied into lines afterwards.
        String[] lineBuffer = new String[80];

        // For "ab^cd" the '^' at 2 stores "ab" and restarts at 3, and the last position 4 stores
        // "cd"; a trailing '^' leaves lineWidth at 0, so no empty line follows it.
        for (short pos = 0; pos < chars.length; ++pos)
        {
            lineWidth += Font.getDefaultFont().charWidth(text.charAt(pos));

            // '^' forces a line break
            if (text.charAt(pos) == '^')
            {
                lineBuffer[lineCount++] = text.substring(lineStart, pos);
                lineStart = pos + 1;
                lineWidth = 0;
            }
            else if (lineWidth > 220)
            {
                lineBuffer[lineCount++] = text.substring(lineStart, pos);
                // A wrap keeps the overflowing character as the first one of the next line, so its
                // width starts the new count; unlike '^', no character is dropped.
                lineStart = pos;
                lineWidth = (short)Font.getDefaultFont().charWidth(text.charAt(pos));
            }

            // the last line, also when its first character has just wrapped
            if (pos == chars.length - 1 && lineWidth > 0)
            {
                lineBuffer[lineCount++] = text.substring(lineStart, chars.length);
            }
        }

        this.lines = new String[lineCount];
        byte index = 0;

        // Slots are filled in order, so the first null slot marks the end of the stored lines.
        while (index < lineBuffer.length && lineBuffer[index] != null)
        {
            this.lines[index] = lineBuffer[index];
            index = (byte)(index + 1);
        }

        this.lineAlpha = new int[this.lines.length];
        this.lineY = new int[this.lines.length];

        for (byte line = 0; line < this.lineY.length; ++line)
        {
            // Lines start stacked 18 pixels apart from baseY downward, e.g. baseY 300 gives 300,
            // 318, 336.
            this.lineY[line] = this.baseY + this.lineHeight * line;
        }
    }

    private void initStars()
    {
        Random random = new Random();

        for (int i = 0; i < this.stars.length; i += 2)
        {
            // The unsigned shift clears the sign bit, so the modulo below yields 0 up to width-1
            // rather than a negative coordinate.
            this.stars[i] = random.nextInt() >>> 1;
            this.stars[i] %= ScreenConfig.screenWidth;
            this.stars[i + 1] = random.nextInt() >>> 1;
            this.stars[i + 1] %= ScreenConfig.screenHeight;
        }
    }

    private void drawStarfield(Graphics graphics)
    {
        graphics.setColor(852004);
        graphics.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        graphics.setColor(16777215);

        for (int i = 0; i < this.stars.length; i += 2)
        {
            // A line with equal endpoints draws a single pixel.
            graphics.drawLine(this.stars[i], this.stars[i + 1], this.stars[i], this.stars[i + 1]);
        }
    }

    public final void draw(Graphics graphics)
    {
        this.drawStarfield(graphics);
        // Anchor 40 is BOTTOM|RIGHT, so the label's lower-right corner sits at the screen's
        // lower-right corner.
        graphics.drawString("\u8df3\u8fc7", ScreenConfig.screenWidth, ScreenConfig.screenHeight, 40);

        for (byte line = 0; line < this.lineY.length; ++line)
        {
            // keep scrolling until the last line reaches the top of the visible span
            if (this.lineY[this.lineY.length - 1] >= this.baseY - this.scrollSpan)
            {
                // One pixel per call, so scroll speed follows the frame rate; once the last line
                // passes the span's top, every line stops moving.
                --this.lineY[line];
            }

            // fade in while in the lower part of the span
            if (this.lineY[line] <= this.baseY && this.lineY[line] >= this.baseY - this.scrollSpan + 40)
            {
                // At 4 per frame, alpha climbs from 0 to the 255 cap in 64 frames.
                this.lineAlpha[line] += 4;

                if (this.lineAlpha[line] >= 255)
                {
                    this.lineAlpha[line] = 255;
                }

                graphics.setColor(this.lineAlpha[line], this.lineAlpha[line], this.lineAlpha[line]);

                if (this.lines[line] != null)
                {
                    // Anchor 17 is HCENTER|TOP, centring the line on the screen; lines below baseY
                    // or above the span fall in neither band and are not drawn.
                    graphics.drawString(this.lines[line], ScreenConfig.screenWidth / 2, this.lineY[line], 17);
                }
            }

            // fade out within the top 40 pixels of the span
            if (this.lineY[line] < this.baseY - this.scrollSpan + 40 && this.lineY[line] >= this.baseY - this.scrollSpan)
            {
                this.lineAlpha[line] -= 4;

                if (this.lineAlpha[line] <= 0)
                {
                    this.lineAlpha[line] = 0;
                }

                graphics.setColor(this.lineAlpha[line], this.lineAlpha[line], this.lineAlpha[line]);

                if (this.lines[line] != null)
                {
                    graphics.drawString(this.lines[line], ScreenConfig.screenWidth / 2, this.lineY[line], 17);
                }
            }
        }
    }

    public final boolean isFinished(int limit)
    {
        if (limit < 29)
        {
            // Limits below 29 are raised to 29, so isFinished(0) is already true once the last
            // line's y is 29 or less.
            limit = 29;
        }

        if (this.lineY[this.lineY.length - 1] <= limit)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
