/*
 * Parses a binary sprite file through DataReader and keeps the parsed data, plus the images later
 * attached to it. load opens the reader and read checks the header and version. It then reads the
 * image ids, optional image sizes, tile indexes, tilesets, frames and actions in that fixed order,
 * and links each tileset to the position of its id. loadImage attaches an image to the slot whose
 * id is 1000; for version 12 files it checks the image against the stored size. draw resolves an
 * action frame to a frame and hands each of its patches to SpriteDraw with the image array. Any
 * parse failure makes read return null.
 */
import java.io.IOException;

public final class SpriteData
{
    private short[] ids;
    private short[] tileIndexes;
    private short[] sizes;
    private TileSet[] tilesets;
    private FrameData[] patches;
    ActionData[] actions;
    private LoadedImage[] images;
    
    private SpriteData() {
    }
    
    private static SpriteData read(final DataReader reader) {
        if (reader == null) {
            throw new NullPointerException("InputStream is null!");
        }
        try {
            // The file must begin with this fixed int, or parsing stops.
            if (reader.readInt() != 1397774387) {
                // This exception is caught at the end of read, so the caller just gets null.
                throw new NullPointerException("文件头不正确!");
            }
            final int version = reader.readUnsignedByte();
            // Only versions 11 and 12 are accepted.
            if (version < 11 || version > 12) {
                throw new NullPointerException("版本不正确!");
            }
            final short[] ids = new short[reader.readUnsignedShort()];
            reader.readShorts(ids, 0, ids.length);
            short[] sizes = null;
            if (version == 12) {
                // Version 12 stores a width and height pair per id, so 3 ids mean 6 shorts; in
                // version 11 sizes stays null and no size check is made.
                sizes = new short[ids.length << 1];
                reader.readShorts(sizes, 0, sizes.length);
            }
            final short[] tileIndexes = new short[reader.readUnsignedShort()];
            reader.readShorts(tileIndexes, 0, tileIndexes.length);
            final TileSet[] tilesets = new TileSet[reader.readUnsignedShort()];
            readTilesets(reader, tilesets);
            // Each tileset gets the position of its id in ids; with ids {1000, 7}, a tileset with
            // id 7 gets index 1.
            for (int i = 0; i < tilesets.length; ++i) {
                tilesets[i].index = -1;
                for (int j = 0; j < ids.length; ++j) {
                    if (tilesets[i].id == ids[j]) {
                        tilesets[i].index = j;
                        break;
                    }
                }
                if (tilesets[i].index == -1) {
                    // A tileset whose id is not among ids makes the whole load fail with null.
                    return null;
                }
            }
            final FrameData[] frames = new FrameData[reader.readUnsignedShort()];
            readPatches(reader, frames);
            final ActionData[] actions = new ActionData[reader.readUnsignedShort()];
            readActions(reader, actions);
            // The object is built only after every section has parsed.
            final SpriteData data = new SpriteData();
            data.ids = ids;
            data.sizes = sizes;
            data.tileIndexes = tileIndexes;
            data.tilesets = tilesets;
            data.patches = frames;
            data.actions = actions;
            // One image slot per id, all empty until loadImage fills one.
            data.images = new LoadedImage[ids.length];
            return data;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public final boolean loadImage(String path, int i) {
        // The slot is searched by this fixed id; the i argument does not take part.
        final int id = 1000;
        int num=-1;//id图片标识

			for(int j=0; j<ids.length; j++){
				if(ids[j]==id){
					num=j;
					break;
				}
			}
			if(num==-1){
				return false;
			}
			// A LoadedImage whose load failed holds a null image with size 0, so in a version 12
			// file the size check rejects it.
			LoadedImage img = new LoadedImage(path);
			if(img==null){
				return false;
			}
        // The result is true whenever a slot was found, because setImageData either stores the
        // image or throws.
        return setImageData(num, img);
    }
    
    private boolean setImageData(final int index, final LoadedImage image) {
        // An out-of-range index stores nothing and still returns true.
        if (index < 0 || index >= this.ids.length) {
            return true;
        }
        if (this.sizes != null && image != null) {
            // Masking reads the stored short as unsigned: -25536 & 0xFFFF gives 40000.
            final int width = this.sizes[index << 1] & 0xFFFF;
            final int height = this.sizes[(index << 1) + 1] & 0xFFFF;
            if (image.getWidth() != width || image.getHeight() != height) {
                // This is unchecked and not caught in loadImage, so a size mismatch reaches
                // loadImage's caller.
                throw new NullPointerException("SpriteX warning: Image size not match");
            }
        }
        this.images[index] = image;
        return true;
    }
    
    /**
     * Counts the tile indexes read from the file, not the tilesets.
     */
    public final int getTileCount() {
        return this.tileIndexes.length;
    }
    
    /**
     * The action maps actionFrame to a frame, whose null patches are skipped.
     */
    final void draw(final SpritePlayer sprite, final RenderTarget graphics, final int x, final int y, final int actionIndex, final int actionFrame) {
        // The action maps actionFrame to a frame index; with action frames {4, 4, 7}, actionFrame
        // 2 draws frame 7.
        final SpriteDraw[] patches = this.patches[this.actions[actionIndex].frames[actionFrame]].patches;
        for (int i = 0; i < patches.length; ++i) {
            if (patches[i] != null) {
                SpriteDraw.draw(patches[i], this, sprite, graphics, this.images, x, y);
            }
        }
    }
    
    private static boolean readTilesets(final DataReader reader, final TileSet[] array) throws Exception {
        for (int i = 0; i < array.length; ++i) {
            final TileSet set = new TileSet();
            // The mode byte comes before the id, and the id is read before the mode is checked.
            final int mode = reader.readUnsignedByte();
            set.id = reader.readUnsignedShort();
            switch (mode) {
                default: {
                    // Any mode other than 1 or 2 throws; read catches it and returns null.
                    throw new Exception("Invalid tileset mode");
                }
                case 1: {
                    // Mode 1 carries four values that are read only to advance the stream, so
                    // tiles stays null.
                    reader.readUnsignedShort();
                    reader.readUnsignedShort();
                    reader.readUnsignedShort();
                    reader.readUnsignedShort();
                    break;
                }
                case 2: {
                    final Rect[] tiles = new Rect[reader.readUnsignedShort()];
                    for (int j = 0; j < tiles.length; ++j) {
                        tiles[j] = readRect(reader);
                    }
                    set.tiles = tiles;
                    break;
                }
            }
            // Every array slot is filled, because an invalid mode throws before reaching here.
            array[i] = set;
        }
        return true;
    }
    
    private static boolean readPatches(final DataReader reader, final FrameData[] array) throws Exception {
        for (int i = 0; i < array.length; ++i) {
            final FrameData frame = new FrameData();
            // A leading int and a rect per frame are read and discarded.
            reader.readInt();
            readRect(reader);
            final SpriteDraw[] patches = new SpriteDraw[reader.readUnsignedShort()];
            for (int j = 0; j < patches.length; ++j) {
                // Only patch type 1 is accepted; its fields are read in the order group, frame,
                // transform, x and y.
                switch (reader.readUnsignedByte()) {
                    default: {
                        throw new Exception("Invalid patch type");
                    }
                    case 1: {
                        final SpriteDraw spriteDraw = new SpriteDraw();
                        spriteDraw.group = reader.readShort();
                        spriteDraw.frame = reader.readShort();
                        spriteDraw.transform = reader.readByte();
                        spriteDraw.x = reader.readShort();
                        spriteDraw.y = reader.readShort();
                        patches[j] = spriteDraw;
                        continue;
                    }
                }
            }
            // The rects after the patches are read only to keep the stream in step and are then
            // dropped.
            final Rect[] quads = new Rect[reader.readUnsignedShort()];
            for (int k = 0; k < quads.length; ++k) {
                quads[k] = readRect(reader);
            }
            frame.patches = patches;
            array[i] = frame;
        }
        return true;
    }
    
    /**
     * The mode byte is kept in delayMode and a rect is skipped. Mode 1 has frame indexes plus one int
     * delay per frame, which SpritePlayer.tick waits on; mode 2 has indexes only.
     */
    private static boolean readActions(final DataReader reader, final ActionData[] array) throws Exception {
        for (int i = 0; i < array.length; ++i) {
            final ActionData action = new ActionData();
            action.delayMode = reader.readByte();
            readRect(reader);
            // Masking treats the mode byte as unsigned before the switch.
            switch (action.delayMode & 0xFF) {
                default: {
                    throw new Exception("Invalid action delay mode");
                }
                case 1: {
                    final short[] shorts = new short[reader.readUnsignedShort()];
                    final int[] ints = new int[shorts.length];
                    // All frame indexes come first, then one delay per frame, in the same order.
                    reader.readShorts(shorts, 0, shorts.length);
                    for (int j = 0; j < shorts.length; ++j) {
                        ints[j] = reader.readInt();
                    }
                    action.frames = shorts;
                    action.delays = ints;
                    break;
                }
                case 2: {
                    final short[] shorts2 = new short[reader.readUnsignedShort()];
                    reader.readShorts(shorts2, 0, shorts2.length);
                    action.frames = shorts2;
                    break;
                }
            }
            array[i] = action;
        }
        return true;
    }
    
    /**
     * Reads four signed shorts in the order x1, y1, x2, y2.
     */
    private static Rect readRect(final DataReader reader) throws IOException {
        final Rect rect = new Rect();
        rect.x1 = reader.readShort();
        rect.y1 = reader.readShort();
        rect.x2 = reader.readShort();
        rect.y2 = reader.readShort();
        return rect;
    }
    
    /**
     * A null path gives null without opening anything.
     */
    public static final SpriteData load(final String path) {
        if (path == null) {
            return null;
        }
        SpriteData data = null;
        try {
            final DataReader reader = new DataReader(path);
            data = read(reader);
            reader.close();
        }
        catch (IOException e) {
            // Only IOException from opening or closing the reader reaches here; parse errors are
            // already turned into null by read.
            e.printStackTrace();
        }
        return data;
    }
    
    /**
     * Gives same-package code the parsed tilesets without a public getter.
     */
    static TileSet[] getTilesets(final SpriteData sprite) {
        return sprite.tilesets;
    }
}
