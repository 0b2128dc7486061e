import java.util.Random;

/**
 * Shared screen size and small helpers: free-slot search, random numbers and the digit cells that
 * Gauge draws.
 */
public final class Screen {
    public static int width;
    public static int height;
    /**
     * Width of the area the map layers draw, the fixed 240 of the layout.
     */
    public static int screenWidth = 240;
    private static Random random = new Random();

    /**
     * The first of the first count rows whose [0] is 0, else -1.
     */
    public static int findFreeSlot(byte[][] rows, int count) {
        for (int i = 0; i < count; i++) {
            if (rows[i][0] == 0) {
                return i;
            }
        }
        return -1;
    }

    public static int findFreeSlot(int[][] rows, int count) {
        for (int i = 0; i < count; i++) {
            if (rows[i][0] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 0 to n - 1.
     */
    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    public static int randomBelow(int n) {
        return randomInt(n);
    }

    /**
     * Fills positions with the digits of value, most significant first and without leading
     * zeros, and returns how many there are: 305 gives 3, 0, 5 and 3; 0 gives one 0.
     */
    public static int countLinear(int value, int[] positions, int segments) {
        int count = 1;
        for (int rest = value / 10; rest > 0 && count < segments; rest /= 10) {
            count++;
        }
        fillDigits(value, positions, count);
        return count;
    }

    /**
     * Fills all segments with the digits of value, padded with leading zeros: 305 in five
     * segments gives 0, 0, 3, 0, 5 and 5.
     */
    public static int countRounded(int value, int[] positions, int segments) {
        fillDigits(value, positions, segments);
        return segments;
    }

    private static void fillDigits(int value, int[] positions, int count) {
        for (int i = count - 1; i >= 0; i--) {
            positions[i] = value % 10;
            value /= 10;
        }
    }
}
