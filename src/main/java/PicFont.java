/*
 * Reads a big-endian stream: an int bit depth, an int character count, that many 16-bit chars,
 * then a data block sized by both. When the full block arrives, it is unpacked into shorts for
 * depths up to 16 and into ints otherwise. Read errors are swallowed, and loaded records whether
 * the whole block was read.
 */
import java.io.InputStream;

public final class PicFont {
    private char[] chars;
    private static int bitDepth;
    private boolean is16Bit;
    private boolean loaded;
    private boolean unused = false;
    public static PicFont instance;

    private static int readInt(InputStream stream) {
        int value = 0;
        try {
            // At end of stream read() returns -1, which sets every bit of the result, so a
            // truncated header gives a count of -1; allocating chars then throws and load prints
            // its failure message.
            value = stream.read() << 24 | stream.read() << 16 | stream.read() << 8 | stream.read();
        } catch (Exception e) {
        }
        return value;
    }

    private static char readChar(InputStream stream) {
        char value = 0;
        try {
            value = (char) (stream.read() << 8 | stream.read());
        } catch (Exception e) {
        }
        return value;
    }

    public final void load(InputStream stream) {
        try {
            bitDepth = readInt(stream);
            int count = readInt(stream);
            this.chars = new char[count];
            for (int i = 0; i < count; i++) {
                this.chars[i] = readChar(stream);
            }
            this.is16Bit = bitDepth <= 16;
            // Each character takes bitDepth units of 2 or 4 bytes: depth 12 with 100 characters
            // needs 100 * 12 * 2 = 2400 bytes, and depth 24 needs 100 * 24 * 4 = 9600.
            byte[] data = new byte[count * bitDepth * (this.is16Bit ? 2 : 4)];
            // Set only when the reads fill the whole buffer; a stream that ends early skips decoding.
            int read = 0;
            for (int n; read < data.length && (n = stream.read(data, read, data.length - read)) > 0;) {
                read += n;
            }
            this.loaded = read == data.length;
            if (!this.loaded) {
                return;
            }
            if (this.is16Bit) {
                short[] shorts = new short[data.length >> 1];
                for (int i = 0; i < data.length - 1; i += 2) {
                    shorts[i >> 1] = (short) ((data[i] & 255) << 8 | data[i + 1] & 255);
                }
            } else {
                int[] ints = new int[data.length >> 2];
                for (int i = 0; i < data.length - 1; i += 4) {
                    ints[i >> 2] = (data[i] & 255) << 24 | (data[i + 1] & 255) << 16 | (data[i + 2] & 255) << 8 | data[i + 3] & 255;
                }
            }
        } catch (Exception e) {
            System.out.println("PicFont load failed.");
        }
    }
}
