/*
 * Draws one tile layer placed beside the main stage map. loadMap reads the layer's size, its tile
 * id list and one byte per cell, and initCells places each cell in world pixels with an offset
 * chosen by layerType. updateViewport clips the rows and columns to what the camera can see, and
 * paint draws those cells. loadMap must succeed before the other two methods, and updateViewport
 * must run before each paint, because paint loops over its bounds.
 */
import javax.microedition.lcdui.Graphics;

public final class MapLayer {


    private int offsetX, offsetY;
    private byte[] cellMap;
    private int[] cellX;
    private int[] cellY;
    private int[][] cellIndex;
    private int rows, cols;
    private StageScreen config;
    public byte[] tileIds;
    public int tileCount;
    private int layerType;
    private int startCol;
    private int startRow;
    private int endCol;
    private int endRow;




    public MapLayer(StageScreen config, int layerType) {
        this.config = config;
        this.layerType = layerType;
    }

    /**
     * Offsets by layerType: 0 starts four tiles left and four tiles up, 1 four tiles left, 2 just
     * below the main map, 3 just right of it; with tileSize 16, type 0 starts at (-64, -64).
     */
    private void initCells() {
        cellMap = null;
        int count = rows * cols;
        switch (layerType) {
            case 0:
                offsetX = -4 * config.tileSize;
                offsetY = -4 * config.tileSize;

                break;
            case 1:
                offsetX = -4 * config.tileSize;
                offsetY = 0;

                break;
            case 2:
                offsetX = 0;
                offsetY = config.mapRows * config.tileSize;

                break;
            case 3:
                offsetX = config.mapCols * config.tileSize;
                offsetY = 0;

                break;
        }

        cellMap = new byte[count];
        cellX = new int[count];
        cellY = new int[count];

        cellIndex = new int[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                cellIndex[r][c] = r * cols + c;
            }
        }

        System.out.println(" iBoundY=" + offsetY);
        for (int i = 0; i < count; i++) {
            // cellY is the cell's bottom edge (one extra tile down), matching the BOTTOM|LEFT
            // anchor in paint; with cols 5 and tileSize 16, cell 7 is column 2, row 1, at (32, 32)
            // plus the offset.
            cellX[i] = i % cols * config.tileSize + offsetX;
            cellY[i] = i / cols * config.tileSize + config.tileSize + offsetY;
        }
    }

    /**
     * startCol and startRow are inclusive and floored at 0; endCol is exclusive and capped at
     * cols; endRow is inclusive and capped at rows - 1. One extra tile is added to the end so
     * partly visible cells are drawn.
     */
    public final void updateViewport() {
        int startX = StageScreen.cameraX - offsetX;
        int startY = StageScreen.cameraY - offsetY;

        startCol = startX / config.tileSize;
        if (startCol < 0) {
            startCol = 0;
        }

        startRow = startY / config.tileSize;
        if (startRow < 0) {
            startRow = 0;
        }

        endCol = (startX + Screen.screenWidth + config.tileSize) / config.tileSize;
        endRow = (startY + config.screenHeight + config.tileSize) / config.tileSize;
        if (endCol > cols) {
            endCol = cols;
        }

        if (endRow > rows - 1) {
            endRow = rows - 1;
        }

    }


    /**
     * Byte 0 is skipped; bytes 1 and 2 give cols and rows, byte 3 the unsigned tile count, then
     * the tile ids, then one cell byte per cell in row-major order. Returns false when the
     * resource cannot be read.
     */
    public final boolean loadMap(int bound) {
        byte[] data = RecordStoreUtil.getInstance().readResource("/map/bound_" + bound + ".map");
        if (data == null) {
            return false;
        }


        int pos = 1;
        cols = data[pos++];
        rows = data[pos++];

        int cellCount = cols * rows;
        // Must follow reading cols and rows, since initCells sizes every array from them.
        initCells();

        tileCount = data[pos++] & 255;
        tileIds = new byte[tileCount];
        for (int s = 0; s < tileCount; s++) {
            tileIds[s] = data[pos++];
        }

        for (int i = 0; i < cellCount; i++) {
            int val = data[pos++] & 255;
            // A stored 0 becomes -1, which paint skips as empty, and a stored n selects tile n -
            // 1.
            cellMap[i] = (byte) (val - 1);
        }

        
        return true;
    }

    public final void paint(Graphics g) {
        // Rows are drawn from endRow up to startRow, and columns left to right within each row.
        for (int r = endRow; r >= startRow; r--) {
            for (int c = startCol; c < endCol; c++) {
                int idx = cellIndex[r][c];
                if (cellMap[idx] >= 0) {
                    // The cell value picks the texture, and through unitInfo picks a per-sprite
                    // x/y adjustment in spriteOffsets.
                    ImageBank.drawFrame(g, config.tileTextures[cellMap[idx]], cellX[idx] - StageScreen.cameraX + config.spriteOffsets[config.unitInfo[cellMap[idx]][1]][0], cellY[idx] - StageScreen.cameraY - config.spriteOffsets[config.unitInfo[cellMap[idx]][1]][1], 0, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
    }
}
