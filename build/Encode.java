import java.io.File;
import java.nio.file.Files;

/**
 * Build step: copies the plain sources under src/main/encode into the classes folder,
 * each X.png or X.txt as X.bin, with ResourceLoader's bit swap (bits 0-2 with bits 3-5) applied.
 */
public final class Encode {
    public static void main(String[] args) throws Exception {
        encode(new File(args[0]), new File(args[1]));
    }

    private static void encode(File from, File to) throws Exception {
        File[] files = from.listFiles();
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (files[i].isDirectory()) {
                encode(files[i], new File(to, name));
                continue;
            }
            byte[] data = Files.readAllBytes(files[i].toPath());
            for (int j = 0; j < data.length; j++) {
                data[j] = (byte) (data[j] & 0xc0 | (data[j] >> 3) & 7 | (data[j] & 7) << 3);
            }
            to.mkdirs();
            Files.write(new File(to, name.substring(0, name.lastIndexOf('.')) + ".bin").toPath(), data);
        }
    }
}
