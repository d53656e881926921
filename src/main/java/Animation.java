/*
 * Loads sprite animations from a resource, steps through their frames on a timer, and draws the
 * image parts of each frame either as stored or mirrored. load returns a four-level array indexed
 * as animation, frame, row, column. The constructor or setFrames hands that array to an instance,
 * setAnimation picks an animation, update advances it once per game tick by
 * ScreenConfig.frameDelay, and draw paints the current frame. In each frame, row 0 is a header
 * holding the duration, the frame offset and an event value, and every later row is one image
 * part. Frames must be set before update, draw, setAnimation or hasEvent is called.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ====================================================================
//
// Animation — 动画数据读取 + 帧序列管理 + 精灵绘制 + 播放
//
// ====================================================================

public final class Animation
{
    /**
     * Source image for part rows; draw mode 0 skips image parts while this is null.
     */
    private Image image;

    /**
     * Milliseconds counted toward the current frame's duration. update keeps the remainder on each
     * advance instead of zeroing it.
     */
    private int timer;
    private byte frameIndex;
    public byte animIndex;
    public boolean playing;

    private short offsetX;
    private short offsetY;
    private short drawX;
    private short drawY;
    /**
     * 0 draws parts as stored and 1 draws them flipped horizontally around drawX; any other value
     * draws nothing.
     */
    private byte drawMode;

    private InputStream stream;
    /**
     * Indexed [animation][frame][row][column], in the layout that readFrame builds.
     */
    private short frames[][][][];
    /**
     * Only when this is true does a finished animation restart instead of stopping.
     */
    private boolean loop;
    private DataInputStream dataStream;

    /**
     * Leaves frames null and playing false, so nothing draws until frames are set and setAnimation
     * is called.
     */
    public Animation()
    {
        loop = false;
        stream = null;
        dataStream = null;
    }
    
    public static Animation instance = new Animation();

    /**
     * Keeps the given array without copying it and starts playing animation 0, frame 0, with the
     * given draw offset and mode.
     */
    public Animation(Image image, short frames[][][][], int offsetX, int offsetY, int drawMode)
    {
        loop = false;
        stream = null;
        dataStream = null;
        this.image = image;
        this.frames = frames;
        reset(offsetX, offsetY, drawMode);
    }

    /**
     * Swaps in a new frame array without resetting animIndex or frameIndex, so both must still be
     * in range for the new array before update or draw runs.
     */
    public final void setFrames(short[][][][] frames)
    {
        if(this.frames != frames)
            this.frames = frames;
    }

    /**
     * Reads a frame count, then that many frames. A count of 0 gives an empty set, and a count
     * read as negative makes the allocation throw.
     */
    private short[][][] readFrameSet()
    {
        short count;
        short[][][] frameSet = new short[count = readShort(dataStream)][][];
        for(int i = 0; i < count; i++)
        {
            frameSet[i] = readFrame();
        }
        return frameSet;
    }

    /**
     * Reads one frame: eight header shorts, a part count n, then six shorts per part, and returns
     * n + 1 rows. Corner pairs from the file become a position plus a size, so a stored width is
     * x2 minus x1; with val4 = 10 and val6 = 40 the header gets 30 in column 6.
     */
    private short[][] readFrame()
    {
        short val0 = readShort(dataStream);
        short val1 = readShort(dataStream);
        short val2 = readShort(dataStream);
        short val3 = readShort(dataStream);
        short val4 = readShort(dataStream);
        short val5 = readShort(dataStream);
        short val6 = readShort(dataStream);
        short val7 = readShort(dataStream);
        short frameCount;
        short[][] rows = new short[(frameCount = readShort(dataStream)) + 1][];
        for(int i = 0; i < frameCount + 1; i++)
        {
            short[] target;
            int idx;
            int value;
            if(i == 0)
            {
                // Header row: [0] is val3; [1] is val2, which update uses as the frame duration;
                // [2] and [3] are val0 and val1, which draw uses as the frame offset; [4] to [7]
                // are val4, val5 and the width and height from the corners, and hasEvent tests
                // [7].
                rows[i] = new short[8];
                rows[0][0] = (short)val3;
                rows[0][1] = (short)val2;
                rows[0][2] = (short)val0;
                rows[0][3] = (short)val1;
                rows[0][4] = (short)val4;
                rows[0][5] = (short)val5;
                rows[0][6] = (short)(val6 - val4);
                target = rows[0];
                idx = 7;
                value = val7 - val5;
            }
            else
            {
                // Part row, read in the order destination x, destination y, source x1, y1, x2, y2.
                // It is stored as source x, source y, width, height, destination x, destination y
                // to match what draw indexes.
                rows[i] = new short[6];
                short extraA = readShort(dataStream);
                short extraB = readShort(dataStream);
                val4 = readShort(dataStream);
                val5 = readShort(dataStream);
                val6 = readShort(dataStream);
                val7 = readShort(dataStream);
                rows[i][0] = (short)val4;
                rows[i][1] = (short)val5;
                rows[i][2] = (short)(val6 - val4);
                rows[i][3] = (short)(val7 - val5);
                rows[i][4] = (short)extraA;
                target = rows[i];
                idx = 5;
                value = extraB;
            }
            // The last column is written here for both kinds of row: column 7 of the header or
            // column 5 of a part.
            target[idx] = (short)value;
        }

        return rows;
    }

    /**
     * Reads the animation count, then one frame set per animation, from the resource at path s.
     * readShort catches its own read errors and yields partial values, so this catch covers the
     * close. The stream fields stay assigned after the call.
     */
    public final short[][][][] load(String s)
    {
        stream = getClass().getResourceAsStream(s);
        dataStream = new DataInputStream(stream);
        short count = readShort(dataStream);
        short frames[][][][] = null;
        try
        {
            frames = new short[count][][][];
            for(int i = 0; i < count; i++)
            {
                frames[i] = readFrameSet();
            }

            dataStream.close();
        }
        catch(IOException ioexception)
        { }
        return frames;
    }

    /**
     * Restarts at animation 0, frame 0 and sets playing, without touching timer.
     */
    private void reset(int offsetX, int offsetY, int drawMode)
    {
        animIndex = 0;
        playing = true;
        this.offsetX = (short)offsetX;
        this.offsetY = (short)offsetY;
        this.drawMode = (byte)drawMode;
        frameIndex = 0;
    }

    /**
     * Returns -1 and changes nothing for an index outside the loaded animations. Otherwise it
     * selects the animation, resumes playing and returns 0 from setFrame. timer is not cleared, so
     * leftover time carries into the first frame.
     */
    public final int setAnimation(int index)
    {
        if(index >= frames.length || index < 0)
        {
            return -1;
        }
        if(index != animIndex)
            animIndex = (byte)index;
        playing = true;
        return setFrame(0);
    }

    /**
     * Checks the duration before adding this tick's delay. Example with a duration of 100 and
     * frameDelay 40: timer goes 40, 80, 120; on the fourth tick 120 passes, the frame advances
     * with 20 left, and 40 is added to give 60. Passing the last frame wraps to 0 and, unless loop
     * is true, stops playing.
     */
    public final void update()
    {
        if(playing)
        {
            if(timer >= frames[animIndex][frameIndex][0][1])
            {
                timer -= frames[animIndex][frameIndex][0][1];
                if(frameIndex < frames[animIndex].length - 1)
                    frameIndex++;
                else
                {
                    if(!loop)
                        playing = false;
                    frameIndex = 0;
                }
            }
            timer += ScreenConfig.frameDelay;
            // A total that overflows to a negative value is reset to 1000.
            if(timer < 0)
                timer = 1000;
        }
    }

    /**
     * True when header column 7 (the file's val7 minus val5) is nonzero for the current frame.
     */
    public final boolean hasEvent()
    {
        if(frames[animIndex][frameIndex][0][7] != 0)
            return true;
        return false;
    }

    /**
     * Compares against the current animation's frame count. After a non-looping animation ends,
     * frameIndex is back at 0, so this is false unless the animation has only one frame.
     */
    public final boolean isLastFrame()
    {
        if(frameIndex == frames[animIndex].length - 1)
            return true;
        return false;
    }

    /**
     * Returns -1 and keeps the current frame for an index outside the current animation.
     */
    private int setFrame(int frameIndex)
    {
        if(frameIndex >= frames[animIndex].length || frameIndex < 0)
            return -1;
        this.frameIndex = (byte)frameIndex;
        return frameIndex;
    }

    /**
     * Paints only while playing. The frame origin is x and y plus the instance offset plus the
     * header offset. Parts whose source y is 0, width is 60 and height is 5 or 2 are never taken
     * from the image: they draw a black ellipse with two lines when mode is 1, and nothing
     * otherwise.
     */
    public final void draw(Graphics g, int x, int y, int mode)
    {
        if(playing)
        {
            drawX = (short)(x + offsetX + frames[animIndex][frameIndex][0][2]);
            drawY = (short)(y + offsetY + frames[animIndex][frameIndex][0][3]);
            int i = 0;
            switch(drawMode)
            {
            case 0:
                // Sets the full clip first, because each image part below narrows the clip to its
                // own rectangle.
                g.setClip(0, 0, (short)176, (short)220);
                for(byte part = 1; part < frames[animIndex][frameIndex].length; part++)
                    if(frames[animIndex][frameIndex][part][1] == 0 && frames[animIndex][frameIndex][part][2] == 60 && (frames[animIndex][frameIndex][part][3] == 5 || frames[animIndex][frameIndex][part][3] == 2))
                    {
                        if(mode == 1)
                        {
                            // i is still 0 here, so the marker is drawn in black.
                            g.setColor(i);
                            g.fillArc(drawX + frames[animIndex][frameIndex][part][4], drawY + frames[animIndex][frameIndex][part][5] - 5, 61, 10, 0, 360);
                            g.drawLine(drawX + frames[animIndex][frameIndex][part][4] + 27, drawY + frames[animIndex][frameIndex][part][5] - 5, drawX + frames[animIndex][frameIndex][part][4] + 34, drawY + frames[animIndex][frameIndex][part][5] - 5);
                            g.drawLine(drawX + frames[animIndex][frameIndex][part][4] + 27, drawY + frames[animIndex][frameIndex][part][5] - 1, drawX + frames[animIndex][frameIndex][part][4] + 34, drawY + frames[animIndex][frameIndex][part][5] - 1);
                        }
                    } else
                    if(image != null)
                    {
                        // Clips to the part's destination rectangle, then places the whole image
                        // shifted by the source corner so that source pixel (sx, sy) lands on the
                        // destination corner. With drawX 100, sx 30 and dx 5, the image's left
                        // edge is at 75 and pixel 30 is at 105.
                        g.setClip(drawX + frames[animIndex][frameIndex][part][4], drawY + frames[animIndex][frameIndex][part][5], frames[animIndex][frameIndex][part][2], frames[animIndex][frameIndex][part][3]);
                        g.drawImage(image, drawX - frames[animIndex][frameIndex][part][0] + frames[animIndex][frameIndex][part][4], drawY - frames[animIndex][frameIndex][part][1] + frames[animIndex][frameIndex][part][5], 0);
                    }
                break;

            case 1:
                // Mirrored mode draws each part with drawRegion and transform 2
                // (Sprite.TRANS_MIRROR), anchored at its top-right corner (24 is TOP | RIGHT).
                // Each part is placed at drawX minus its destination x, so offsets grow leftward.
                // Parts 176 wide are skipped.
                g.setClip(0, 0, (short)176, (short)220);
                for(byte part = 1; part < frames[animIndex][frameIndex].length; part++)
                    if(frames[animIndex][frameIndex][part][1] == 0 && frames[animIndex][frameIndex][part][2] == 60 && (frames[animIndex][frameIndex][part][3] == 5 || frames[animIndex][frameIndex][part][3] == 2))
                    {
                        if(mode == 1)
                        {
                            g.setColor(i);
                            g.fillArc(drawX - frames[animIndex][frameIndex][part][4] - 60 - 5, drawY + frames[animIndex][frameIndex][part][5] - 5, 70, 10, 0, 360);
                            g.drawLine(drawX - frames[animIndex][frameIndex][part][4] - 60 - 5 + 27, drawY + frames[animIndex][frameIndex][part][5] - 5, drawX - frames[animIndex][frameIndex][part][4] - 60 - 5 + 34, drawY + frames[animIndex][frameIndex][part][5] - 5);
                            g.drawLine(drawX - frames[animIndex][frameIndex][part][4] - 60 - 5 + 27, drawY + frames[animIndex][frameIndex][part][5] - 1, drawX - frames[animIndex][frameIndex][part][4] - 60 - 5 + 34, drawY + frames[animIndex][frameIndex][part][5] - 1);
                        }
                    } else
                    if(frames[animIndex][frameIndex][part][2] != 176)
                        g.drawRegion(image, frames[animIndex][frameIndex][part][0], frames[animIndex][frameIndex][part][1], frames[animIndex][frameIndex][part][2], frames[animIndex][frameIndex][part][3], 2, drawX - frames[animIndex][frameIndex][part][4], drawY + frames[animIndex][frameIndex][part][5], 24);

                break;
            }
        }
    }

    /**
     * Reads two bytes as unsigned values, low byte first, and joins them: bytes 0x34 then 0x12
     * give 0x1234 (4660). Values of 32768 and up wrap to negative shorts. On an IOException the
     * stack trace is printed and any byte not yet read counts as 0.
     */
    private static short readShort(DataInputStream dataStream)
    {
        short m[] = new short[2];
        try
        {
            for(int i = 0; i < 2; i++)
            {
                m[i] = (short)dataStream.readByte();
                if(m[i] < 0)
                    m[i] = (short)(256 + m[i]);
            }
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        // 低字节在前的无符号 16 位值
        return (short)(m[0] + (short)(m[1] << 8));
    }

}
