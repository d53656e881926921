/*
 * Reads resource files into byte arrays, undoes a per-byte bit swap, and turns the bytes into an
 * Image or a UTF-8 string. Each public loader goes through readBytes, and read failures end as a
 * null result.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{

    public static ResourceLoader instance = new ResourceLoader();

    /**
     * Returns null when the file cannot be read or is empty.
     */
    public final Image loadImage(String filename) throws IOException
    {
        Image image = null;
        byte d[] = null;
        try
        {
            d = readBytes(filename);
        }
        catch(Exception e)
        {
            return null;
        }
        if(d == null)
        {
            return null;
        }
        image = Image.createImage(d, 0, d.length);
        return image;
    }

    public final String loadString(String filename)
    {
        byte data[] = readBytes(filename);
        String s = null;
        try
        {
            // The first three bytes are skipped. A null from readBytes raises an exception here
            // that is printed, and null is returned.
            s = new String(data, 3, data.length - 3, "UTF-8");
        }
        catch(Exception e)
        {
            System.out
                    .println((new StringBuffer()).append(
                            "ResourceLoader's load_Str() Exception! ").append(
                            e).toString());
        }

        return s;
    }
    
    public final String loadText(String filename)
    {
        byte data[] = readBytes(filename);
        String s = null;
        try
        {
            // Converts all the bytes and trims surrounding whitespace; a null from readBytes
            // likewise yields null.
            s = new String(data, "UTF-8").trim();
        }
        catch(Exception e)
        {
            System.out
                    .println((new StringBuffer()).append(
                            "ResourceLoader's load_Str() Exception! ").append(
                            e).toString());
        }

        return s;
    }

    private byte[] readBytes(String fileName)
    {
        InputStream inputStream = null;
        DataInputStream dataInput = null;
        int length = 0;
        byte data[] = null;
        try
        {
            inputStream = getClass().getResourceAsStream(fileName);
            dataInput = new DataInputStream(inputStream);
            // available() can report 0, so the bytes are then counted by reading to the end, and
            // the stream is reopened because counting consumed it; a 500-byte file is then read
            // twice. An empty file leaves data null.
            length = dataInput.available();
            if(length == 0)
            {
                while(dataInput.read() != -1)
                {
                    length++;
                }
                dataInput.close();
				inputStream = getClass().getResourceAsStream(fileName);
                dataInput = new DataInputStream(inputStream);
            }
            if(length > 0)
            {
                byte bytes[] = new byte[length];
                dataInput.readFully(bytes);
                data = decode(bytes);
            }
            dataInput.close();
            dataInput = null;
            inputStream = null;
        }
        catch(Exception ex)
        {
            return null;
        }

        return data;
    }

    private static byte[] decode(final byte data[])
    {
        for(int i = 0; i < data.length; i++)
        {
            // Swaps bits 0-2 with bits 3-5 and keeps bits 6-7, in place: 0x0A becomes 0x11, and
            // applying it twice restores the original byte.
            data[i] = (byte)(data[i] & 0xc0 | (data[i] >> 3) & 7 | (data[i] & 7) << 3);
        }

        return data;
    }
}
