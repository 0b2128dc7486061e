/**
 * index is the position of id in SpriteData's ids; tiles is null in mode 1.
 */
final class TileSet
{
    int id;
    int index;
    Rect[] tiles;
}
