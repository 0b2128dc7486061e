final class TileData {

    short[] shorts;
    int[] ints;
    int size;
}
