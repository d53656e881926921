/*
 * Shows paged dialogue text in a framed box with a typewriter effect. The constructor loads frame
 * images, then paginate splits each page's text into lines at '^' marks or at a width limit that
 * is narrower when the page has an icon. Lines are shown in groups of linesPerRow: each paint call
 * types one more character of the current group and draws it, advanceText either completes the
 * group or moves on to the next group or page, and isFinished reports when the last line of the
 * last page is fully shown. page, scrollRow and visibleChars form the shared cursor that all of
 * these read and update.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox
{
    public int originY;
    /**
     * Per page, an index into itemIcons, or a negative value when the page has no icon; it also
     * picks the wrap width and the text's x position.
     */
    public int[] iconIndices;
    public int originX;
    public String[][] pageLines;
    public short page;
    /**
     * Per line of the current page, how many characters are shown; replaced by a zeroed array
     * whenever advanceText moves to a new page.
     */
    public byte[] visibleChars;
    public Image[] buttonImages;
    public Image arrowImage;
    /**
     * Index of the group of linesPerRow lines shown on the current page; group n covers lines
     * n*linesPerRow up to but not including (n+1)*linesPerRow, cut off at the line count.
     */
    public byte scrollRow;
    public boolean showArrow;
    public Image[] itemIcons;
    public int maxLineWidth = 100;
    public byte linesPerRow = 2;
    /**
     * Vertical bob of the arrow, cycling through -1, -2, -3, 0.
     */
    public byte arrowOffset = 0;
    public static DialogBox instance;

    static
    {
        // Built with the empty constructor, so its arrays stay null until set.
        instance = new DialogBox();
    }

    public DialogBox(Image[] icons, int[] iconIndices, String[] texts, int originX, int originY, boolean showArrow)
    {
        this.iconIndices = iconIndices;
        this.originX = originX;
        this.originY = originY;
        this.showArrow = showArrow;
        this.buttonImages = new Image[4];

        try
        {
            this.buttonImages[0] = ResourceLoader.instance.loadImage("/interface/k.bin");
            // Transform 1 is Sprite.TRANS_MIRROR_ROT180 and transform 2 below is
            // Sprite.TRANS_MIRROR; paint draws the mirrored copy of k1 at the box's right edge.
            this.buttonImages[1] = Image.createImage(this.buttonImages[0], 0, 0, this.buttonImages[0].getWidth(), this.buttonImages[0].getHeight(), 1);
            this.buttonImages[2] = ResourceLoader.instance.loadImage("/interface/k1.bin");
            this.buttonImages[3] = Image.createImage(this.buttonImages[2], 0, 0, this.buttonImages[2].getWidth(), this.buttonImages[2].getHeight(), 2);
            this.arrowImage = ResourceLoader.instance.loadImage("/interface/arrowhead.bin");
        }
        catch (IOException e)
        {
            // A failed load only prints the trace and leaves the remaining images null.
            e.printStackTrace();
        }

        this.itemIcons = icons;
        this.paginate(texts);
        // Starts on page 0 with nothing revealed, so the first text must not be null.
        this.visibleChars = new byte[this.pageLines[0].length];
    }

    public DialogBox() {}

    public final void advanceText()
    {
        byte rowEnd = (byte)((this.scrollRow + 1) * this.linesPerRow < this.visibleChars.length ? (this.scrollRow + 1) * this.linesPerRow : this.visibleChars.length);

        // first reveal the current rows completely, then move to the next rows or page
        if (this.visibleChars[rowEnd - 1] < this.pageLines[this.page][rowEnd - 1].length())
        {
            byte line = (byte)(this.scrollRow * this.linesPerRow);

            while (line < rowEnd)
            {
                this.visibleChars[line] = (byte)this.pageLines[this.page][line].length();
                ++line;
            }
        }
        else
        {
            // When this group reaches the page's last line, the next page starts with a fresh
            // zeroed array; page is not bounded here, so callers check isFinished before advancing
            // past the last page.
            if ((this.scrollRow + 1) * this.linesPerRow >= this.visibleChars.length)
            {
                ++this.page;
                this.visibleChars = new byte[this.pageLines[this.page].length];
                this.scrollRow = 0;
            }
            else
            {
                ++this.scrollRow;
            }
        }
    }

    public final void setPage(int page)
    {
        this.page = (short)page;
        // Unlike advanceText, every line is filled to full length, so the page appears at once
        // with no typing.
        this.visibleChars = new byte[this.pageLines[this.page].length];
        byte line = 0;

        while (line < this.visibleChars.length)
        {
            this.visibleChars[line] = (byte)this.pageLines[this.page][line].length();
            ++line;
        }

        this.scrollRow = 0;
    }

    public final boolean isFinished()
    {
        // Only the page's last line is checked; it is revealed only after its group is reached, so
        // earlier groups are already done.
        if (this.page + 1 >= this.pageLines.length && this.visibleChars[this.visibleChars.length - 1] >= this.pageLines[this.page][this.visibleChars.length - 1].length())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean typeNextChar()
    {
        // Only the first unfinished line in the current group grows, by one character, so lines
        // type out in order; the result is always true.
        byte line = (byte)(this.scrollRow * this.linesPerRow);

        while (line < ((this.scrollRow + 1) * this.linesPerRow < this.visibleChars.length ? (this.scrollRow + 1) * this.linesPerRow : this.visibleChars.length))
        {
            if (this.visibleChars[line] < this.pageLines[this.page][line].length())
            {
                ++this.visibleChars[line];
                break;
            }

            ++line;
        }

        return true;
    }

    public final void paint(Graphics graphics, int width, int bottom)
    {
        // Typing is driven by painting: one character per frame.
        this.typeNextChar();

        // The clip limits everything drawn below to the box rectangle, width by 40 pixels from the
        // origin.
        graphics.setClip(this.originX, this.originY, width, 40);
        graphics.setColor(0);
        graphics.fillRect(this.originX, this.originY, width, 40);

        if (this.iconIndices[this.page] >= 0)
        {
            graphics.drawImage(this.itemIcons[this.iconIndices[this.page]], this.originX + 4, this.originY + 4, 0);
        }

        graphics.setColor(16777215);
        // Four pairs of horizontal lines, stepping one pixel inward per colour from bottom-39 and
        // bottom, are drawn from x 0 relative to bottom; only the parts inside the clip appear.
        graphics.drawLine(0, bottom - 39, width, bottom - 39);
        graphics.drawLine(0, bottom, width, bottom);
        graphics.setColor(11184810);
        graphics.drawLine(0, bottom - 38, width, bottom - 38);
        graphics.drawLine(0, bottom - 2, width, bottom - 2);
        graphics.setColor(5592405);
        graphics.drawLine(0, bottom - 37, width, bottom - 37);
        graphics.drawLine(0, bottom - 3, width, bottom - 3);
        graphics.setColor(0);
        graphics.drawLine(0, bottom - 36, width, bottom - 36);
        graphics.drawLine(0, bottom - 4, width, bottom - 4);
        graphics.drawImage(this.buttonImages[2], this.originX, this.originY, 0);

        if (this.iconIndices[this.page] >= 0)
        {
            // With an icon, another pair of frame pieces is drawn beside it at x offsets 34 and
            // 39.
            graphics.drawImage(this.buttonImages[2], this.originX + 39, this.originY, 0);
            graphics.drawImage(this.buttonImages[3], this.originX + 34, this.originY, 0);
        }

        graphics.drawImage(this.buttonImages[3], this.originX + width - 6, this.originY, 0);
        graphics.setColor(63736);
        byte line = (byte)(this.scrollRow * this.linesPerRow);

        while (line < ((this.scrollRow + 1) * this.linesPerRow < this.visibleChars.length ? (this.scrollRow + 1) * this.linesPerRow : this.visibleChars.length))
        {
            // x is originX+8 without an icon and originX+52 with one; anchor 36 is BOTTOM|LEFT,
            // and y puts baselines at originY+21 and originY+38 for the group's first and second
            // lines.
            graphics.drawString(this.pageLines[this.page][line].substring(0, this.visibleChars[line]), this.originX + 48 + (this.iconIndices[this.page] < 0 ? -40 : 4), this.originY + 18 + line % this.linesPerRow * 17 + 3, 36);
            ++line;
        }

        if (this.showArrow)
        {
            --this.arrowOffset;

            // Decrementing then resetting means the offset drawn runs -1, -2, -3, 0 and repeats,
            // bobbing the arrow by up to three pixels.
            if (this.arrowOffset == -4)
            {
                this.arrowOffset = 0;
            }

            graphics.drawImage(this.arrowImage, this.originX + width - 17, this.originY + 30 + this.arrowOffset, 0);
        }
    }

    private void paginate(String[] texts)
    {
        this.pageLines = new String[texts.length][];

        for (int page = 0; page < this.pageLines.length; ++page)
        {
            // A null text leaves that page's line array null.
            if (texts[page] != null)
            {
                // pages with an icon leave less room for text
                if (this.iconIndices[page] < 0)
                {
                    // The width lives in a field and is set again before each page's wrapping.
                    this.maxLineWidth = 200;
                }
                else
                {
                    this.maxLineWidth = 160;
                }

                char[] chars = texts[page].toLowerCase().toCharArray();
                short lineWidth = 0;
                byte lineCount = 0;
                int lineStart = 0;
                // Room for up to 40 lines per page.
                String[] lineBuffer = new String[40];

                for (short pos = 0; pos < chars.length; ++pos)
                {
                    lineWidth += Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(texts[page].charAt(pos));

                    // '^' forces a line break
                    if (texts[page].charAt(pos) == '^')
                    {
                        lineBuffer[lineCount++] = texts[page].substring(lineStart, pos);
                        lineStart = pos + 1;
                        lineWidth = 0;
                    }
                    else if (lineWidth > this.maxLineWidth)
                    {
                        lineBuffer[lineCount++] = texts[page].substring(lineStart, pos);
                        lineStart = pos;
                        // A wrapped character opens the next line, and its width starts the new
                        // count.
                        lineWidth = (short)Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(texts[page].charAt(pos));
                    }
                    else if (pos == chars.length - 1 && lineWidth > 0)
                    {
                        lineBuffer[lineCount++] = texts[page].substring(lineStart, chars.length);
                    }
                }

                this.pageLines[page] = new String[lineCount];
                byte index = 0;

                while (index < lineCount && lineBuffer[index] != null)
                {
                    this.pageLines[page][index] = lineBuffer[index];
                    ++index;
                }
            }
        }
    }

    public final String loadTextResource(String path)
    {
        String text = "";
        byte[] buffer = null;

        try
        {
            buffer = new byte[1024];
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }

        try
        {
            // getResourceAsStream gives null for a missing resource; the read then throws and is
            // caught below, leaving the empty result.
            InputStream input = this.getClass().getResourceAsStream(path);
            // the whole resource, read a buffer at a time
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int count = input.read(buffer); count != -1; count = input.read(buffer))
            {
                bytes.write(buffer, 0, count);
            }
            input.close();
            text = new String(bytes.toByteArray(), "UTF-8");
            // Drops the first and last characters of the decoded text; a text shorter than two
            // characters makes substring throw, which is caught below, so "" is returned.
            text = text.substring(1, text.length() - 1);
        }
        catch (Exception e)
        {
            // Any failure is only logged; the caller gets the empty string.
            System.out.println(new StringBuffer("readUTF Error:").append(e.toString()).toString());
        }

        return text;
    }
}
