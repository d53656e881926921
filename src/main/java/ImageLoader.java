/*
 * Reads a packed resource holding several images and returns them decoded, in reverse of the order
 * they are stored. The file starts with a one-byte image count, then one four-byte little-endian
 * value per image, which is read into a local array only. Each image follows as three two-byte
 * little-endian part sizes and then the three parts, which are joined in reverse order into one
 * byte array and decoded with Image.createImage. The decoded images are copied out back to front,
 * and any exception makes the method return null.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
    public final Image[] loadImages(String path)
    {
        Vector images = new Vector();

        try
        {
            InputStream input = this.getClass().getResourceAsStream(path);
            DataInputStream data = new DataInputStream(input);
            byte count = (byte)data.read();
            // one 32-bit little-endian header value per image, read but not used
            int[] headerValues = new int[count];
            byte index = 0;

            while (true)
            {
                if (index >= count)
                {
                    byte imageIndex = 0;

                    while (true)
                    {
                        if (imageIndex >= count)
                        {
                            input.close();
                            System.gc();
                            break;
                        }

                        // three 16-bit little-endian part sizes per image
                        int[] sizes = new int[3];

                        for (byte part = 0; part < 3; ++part)
                        {
                            sizes[part] = data.read();
                            // Low byte first: bytes 0x10 then 0x02 give a size of 0x0210, which is
                            // 528.
                            sizes[part] |= data.read() << 8;
                        }

                        byte[][] parts = new byte[3][];
                        parts[0] = new byte[sizes[0]];
                        parts[1] = new byte[sizes[1]];
                        parts[2] = new byte[sizes[2]];
                        // The decoded bytes are part 2, then part 1, then part 0; e.g. sizes 10,
                        // 20, 30 put part 2 at 0..29, part 1 at 30..49 and part 0 at 50..59.
                        byte[] imageData = new byte[sizes[0] + sizes[1] + sizes[2]];
                        // readFully blocks until each part is complete and throws at end of
                        // stream, which ends in the null result.
                        data.readFully(parts[0], 0, parts[0].length);
                        data.readFully(parts[1], 0, parts[1].length);
                        data.readFully(parts[2], 0, parts[2].length);

                        // the parts are stored in reverse order
                        for (int offset = 0; offset < sizes[2]; ++offset)
                        {
                            imageData[offset] = parts[2][offset];
                        }

                        for (int offset = 0; offset < sizes[1]; ++offset)
                        {
                            imageData[offset + sizes[2]] = parts[1][offset];
                        }

                        for (int offset = 0; offset < sizes[0]; ++offset)
                        {
                            imageData[offset + sizes[2] + sizes[1]] = parts[0][offset];
                        }

                        Image image = Image.createImage(imageData, 0, imageData.length);
                        images.addElement(image);
                        imageIndex = (byte)(imageIndex + 1);
                    }

                    break;
                }

                headerValues[index] = data.read() | data.read() << 8 | data.read() << 16 | data.read() << 24;
                index = (byte)(index + 1);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.gc();
            // No partial list is returned; images decoded before the failure are dropped.
            return null;
        }

        Image[] result = new Image[images.size()];
        Enumeration elements = images.elements();
        // Filling from the end reverses the order: three images read as A, B, C come back as C, B,
        // A.
        int slot = images.size() - 1;

        while (elements.hasMoreElements())
        {
            result[slot--] = (Image)elements.nextElement();
        }

        return result;
    }
}
