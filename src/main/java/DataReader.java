/*
 * Opens a class-path resource as a big-endian data stream and adds a bulk read of shorts into an
 * existing array.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Big-endian reads over a resource path.
 */
final class DataReader extends DataInputStream {

    DataReader(String path) throws IOException {
        super(DataReader.class.getResourceAsStream(path));
    }

    /**
     * Fills array[offset] through array[offset + length - 1], two bytes each; an early end of
     * stream throws and leaves earlier slots filled.
     */
    void readShorts(short[] array, int offset, int length) throws IOException {
        for (int i = offset; i < offset + length; i++) {
            array[i] = readShort();
        }
    }
}
