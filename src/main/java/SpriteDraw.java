/**
 * Blits one sprite patch. It looks up the tile rectangle for the patch's group and frame in the
 * data's tilesets, along with that tileset's image. The patch's destination rectangle is mirrored
 * or transposed by the player's transform and then shifted by the offset. The tile's source region
 * is then drawn with the combined transform at the rectangle's top-left corner.
 */
final class SpriteDraw {
    short group;
    short frame;
    short x;
    short y;
    byte transform;

    static void draw(SpriteDraw patch, SpriteData data, SpritePlayer player, RenderTarget target, LoadedImage[] images, int offsetX, int offsetY) {
        TileSet set = SpriteData.getTilesets(data)[patch.group];
        Rect tile = set.tiles[patch.frame];
        LoadedImage image = images[set.index];
        // flags combines the player's and the patch's transforms for the blit, while the
        // rectangle below is mirrored by player.frame alone.
        byte flags = TransformTable.combined[player.frame][patch.transform];
        Rect rect = new Rect();
        rect.x1 = patch.x;
        rect.y1 = patch.y;
        rect.x2 = patch.x + tile.getDeltaX();
        rect.y2 = patch.y + tile.getDeltaY();
        int transform = player.frame;
        // bit 2 flips x, bit 1 flips y, bit 4 swaps x and y
        if (transform != 0) {
            if ((transform & 2) != 0) {
                rect.x1 = -rect.x1;
                rect.x2 = -rect.x2;
            }
            if ((transform & 1) != 0) {
                rect.y1 = -rect.y1;
                rect.y2 = -rect.y2;
            }
            if ((transform & 4) != 0) {
                int swap = rect.x1;
                rect.x1 = rect.y1;
                rect.y1 = swap;
                swap = rect.x2;
                rect.x2 = rect.y2;
                rect.y2 = swap;
            }
        }
        rect.x1 += offsetX;
        rect.y1 += offsetY;
        rect.x2 += offsetX;
        rect.y2 += offsetY;
        // Negating coordinates can reverse a corner pair, so the corners are reordered: a tile at
        // x 4 and 10 wide, flipped in x, gives x1 -4 and x2 -14, reordered to -14 and -4 so
        // drawRegion gets the left edge.
        if (rect.x1 > rect.x2) {
            int tmpX = rect.x1;
            rect.x1 = rect.x2;
            rect.x2 = tmpX;
        }
        if (rect.y1 > rect.y2) {
            int tmpY = rect.y1;
            rect.y1 = rect.y2;
            rect.y2 = tmpY;
        }
        int srcX = tile.x1;
        int srcY = tile.y1;
        int srcW = tile.getDeltaX();
        int srcH = tile.getDeltaY();
        target.drawRegion(image, srcX, srcY, srcW, srcH, flags, rect.x1, rect.y1, 0);
    }
}
