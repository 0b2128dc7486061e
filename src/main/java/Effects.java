/*
 * Runs short sprite effects from a fixed pool of slots. spawn claims a free slot and appends it to
 * activeIndices. update advances each active effect's delay, frame and type chain, then compacts
 * out the effects marked for removal, and draw blits each active effect relative to the camera.
 * The two tables built in the constructor drive all of this: typeTable gives a type's mode and
 * chain, and frameTable gives the image and source rectangle. reset must run first, since it
 * allocates the arrays and loads the images that the frame rows name.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Fixed pool of effect slots. In flags, [0] marks the slot active, [2] is the typeTable row and [5]
 * marks the slot for removal. In stats, [0] is the slot's position in activeIndices, [1] the
 * frame, [3]/[4] world x/y and [5] a delay counter.
 */
public final class Effects {
    public int[][] stats;
    public byte[][] flags;
    private int capacity;
    private byte[][] typeTable;
    private byte[][] frameTable;
    public int count;
    public int[] activeIndices;
    private int current;
    public static Effects instance;

    /**
     * typeTable columns: [0] mode (1 or 3), [1] frameTable row, [2] next type (0 ends the effect),
     * [3] delay, [4] transform for drawing, [5] frame count for mode 1. Mode-3 types 1..5 chain to
     * the next type and type 6 ends the chain.
     */
    public Effects() {
        byte[][] types = new byte[11][];
        byte[] type0 = new byte[6];
        type0[1] = 4;
        types[0] = type0;

        byte[] type1 = new byte[6];
        type1[0] = 3;
        type1[1] = 1;
        type1[2] = 2;
        type1[3] = 1;
        types[1] = type1;

        byte[] type2 = new byte[6];
        type2[0] = 3;
        type2[1] = 2;
        type2[2] = 3;
        type2[3] = 1;
        types[2] = type2;

        byte[] type3 = new byte[6];
        type3[0] = 3;
        type3[1] = 3;
        type3[2] = 4;
        type3[3] = 1;
        types[3] = type3;

        byte[] type4 = new byte[6];
        type4[0] = 3;
        type4[1] = 4;
        type4[2] = 5;
        type4[3] = 1;
        types[4] = type4;

        byte[] type5 = new byte[6];
        type5[0] = 3;
        type5[1] = 5;
        type5[2] = 6;
        type5[3] = 1;
        types[5] = type5;

        byte[] type6 = new byte[6];
        type6[0] = 3;
        type6[1] = 6;
        type6[3] = 1;
        types[6] = type6;

        byte[] type7 = new byte[6];
        type7[0] = 1;
        type7[1] = 7;
        type7[5] = 5;
        types[7] = type7;

        byte[] type8 = new byte[6];
        type8[0] = 1;
        type8[1] = 8;
        type8[4] = 2;
        type8[5] = 5;
        types[8] = type8;

        byte[] type9 = new byte[6];
        type9[0] = 1;
        type9[1] = 9;
        type9[4] = 5;
        type9[5] = 5;
        types[9] = type9;

        byte[] type10 = new byte[6];
        type10[0] = 1;
        type10[1] = 10;
        type10[4] = 6;
        type10[5] = 5;
        types[10] = type10;

        this.typeTable = types;

        // frameTable columns, in the order draw passes them to drawRegionAligned: [0] image id,
        // matching the ids loadSprites loads; [1]/[2] source x/y; [3]/[4] source width/height; [5]
        // added to the screen x; [6] subtracted from the screen y.
        byte[][] frames = new byte[11][];
        byte[] frame0 = new byte[7];
        frame0[0] = 110;
        frame0[1] = 47;
        frame0[2] = 90;
        frame0[3] = 34;
        frame0[4] = 27;
        frames[0] = frame0;

        byte[] frame1 = new byte[7];
        frame1[0] = 113;
        frame1[3] = 34;
        frame1[4] = 27;
        frames[1] = frame1;

        byte[] frame2 = new byte[7];
        frame2[0] = 112;
        frame2[3] = 39;
        frame2[4] = 30;
        frames[2] = frame2;

        byte[] frame3 = new byte[7];
        frame3[0] = 110;
        frame3[1] = 50;
        frame3[2] = 47;
        frame3[3] = 44;
        frame3[4] = 41;
        frames[3] = frame3;

        byte[] frame4 = new byte[7];
        frame4[0] = 110;
        frame4[1] = 50;
        frame4[3] = 45;
        frame4[4] = 47;
        frames[4] = frame4;

        byte[] frame5 = new byte[7];
        frame5[0] = 110;
        frame5[2] = 44;
        frame5[3] = 50;
        frame5[4] = 44;
        frames[5] = frame5;

        byte[] frame6 = new byte[7];
        frame6[0] = 110;
        frame6[3] = 50;
        frame6[4] = 44;
        frames[6] = frame6;

        byte[] frame7 = new byte[7];
        frame7[0] = 111;
        frame7[3] = 15;
        frame7[4] = 10;
        frame7[5] = 20;
        frame7[6] = 20;
        frames[7] = frame7;

        byte[] frame8 = new byte[7];
        frame8[0] = 111;
        frame8[3] = 15;
        frame8[4] = 10;
        frame8[5] = 8;
        frame8[6] = 20;
        frames[8] = frame8;

        byte[] frame9 = new byte[7];
        frame9[0] = 111;
        frame9[3] = 15;
        frame9[4] = 10;
        frame9[5] = 16;
        frame9[6] = 10;
        frames[9] = frame9;

        byte[] frame10 = new byte[7];
        frame10[0] = 111;
        frame10[3] = 15;
        frame10[4] = 10;
        frame10[5] = 16;
        frame10[6] = 24;
        frames[10] = frame10;

        this.frameTable = frames;
    }

    /**
     * Must run before spawn, draw or update, which index these arrays; it also drops every live
     * effect, since every slot starts inactive.
     */
    public final void reset() {
        this.capacity = 20;
        this.stats = null;
        this.stats = new int[this.capacity][12];
        this.flags = null;
        this.flags = new byte[this.capacity][6];
        this.activeIndices = null;
        this.activeIndices = new int[this.capacity];
        this.count = 0;
        loadSprites();
    }

    /**
     * Only the active flags and count are cleared; stale activeIndices entries and stats stay, and
     * spawn overwrites them for each slot it claims.
     */
    public final void clearAll() {
        for (int i = 0; i < this.capacity; i++) {
            this.flags[i][0] = 0;
        }
        this.count = 0;
    }

    public static void releaseSprites() {
        ImageBank.unloadImage(110);
        ImageBank.unloadImage(111);
        ImageBank.unloadImage(112);
        ImageBank.unloadImage(113);
    }

    /**
     * Loads the four images (110 to 113) that frameTable column 0 names; releaseSprites unloads
     * the same ids.
     */
    public static void loadSprites() {
        ImageBank.loadImage(110, 0);
        ImageBank.loadImage(111, 20);
        ImageBank.loadImage(112, 36);
        ImageBank.loadImage(113, 37);
    }

    /**
     * flags [1] group, [3] variant and [4] value, and stats [6] arg and [7] extra, are stored but
     * never read by draw or update.
     */
    public final boolean spawn(int group, int type, int extra, int value, int variant, int unusedA, int x, int y, int arg) {
        System.out.println(" type=" + type);
        // A negative index means no free slot, and the effect is not spawned.
        int index = Screen.findFreeSlot(this.flags, this.capacity);
        System.out.println("MInd=" + Player2.tileIndex + " id=" + index + " x=" + x + " y=" + y + " type=" + type + " blongs=" + group);
        if (index < 0) {
            return false;
        }
        this.flags[index][0] = 1;
        this.flags[index][1] = (byte) group;
        this.flags[index][2] = (byte) type;
        this.flags[index][3] = (byte) variant;
        this.flags[index][4] = (byte) value;
        // Removal leaves flags[5] at 1 on the freed slot, so clearing it here stops the new effect
        // from being removed on its first update.
        this.flags[index][5] = 0;
        // The slot is appended at the end of activeIndices, and stats[0] records that position:
        // with count 3, a new effect lands at position 3 and count becomes 4.
        this.activeIndices[this.count] = index;
        this.count++;
        this.stats[index][0] = this.count - 1;
        this.stats[index][1] = 0;
        this.stats[index][2] = 0;
        this.stats[index][3] = x;
        this.stats[index][4] = y;
        this.stats[index][5] = 0;
        this.stats[index][6] = arg;
        this.stats[index][7] = extra;
        this.stats[index][8] = 0;
        return true;
    }

    public final void draw(Graphics graphics) {
        for (int i = 0; i < this.count; i++) {
            this.current = this.activeIndices[i];
            if (this.flags[this.current][0] == 1) {
                // Rows in both tables are picked by these byte values, so a type must stay within
                // 0..10; animType is the frameTable row.
                byte animType = this.typeTable[this.flags[this.current][2]][1];
                switch (this.typeTable[this.flags[this.current][2]][0]) {
                    // Mode 1 steps through a horizontal strip. Type 7 uses row 7, so frame f reads
                    // a 15 by 10 region at source x f * 15 of image 111. It is drawn 20 right of
                    // and 20 above its world point minus the camera.
                    case 1:
                        ImageBank.drawRegionAligned(graphics, this.frameTable[animType][0],
                                this.frameTable[animType][1] + this.stats[this.current][1] * this.frameTable[animType][3],
                                this.frameTable[animType][2], this.frameTable[animType][3],
                                this.frameTable[animType][4], this.typeTable[this.flags[this.current][2]][4],
                                this.stats[this.current][3] - StageScreen.cameraX + this.frameTable[animType][5],
                                this.stats[this.current][4] - StageScreen.cameraY - this.frameTable[animType][6],
                                Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    // Mode 3 draws its row's fixed rectangle, so the picture changes by switching
                    // type rather than frame. Mode 0, used by type 0, matches no case and is not
                    // drawn.
                    case 3:
                        ImageBank.drawRegionAligned(graphics, this.frameTable[animType][0],
                                this.frameTable[animType][1], this.frameTable[animType][2],
                                this.frameTable[animType][3], this.frameTable[animType][4],
                                this.typeTable[this.flags[this.current][2]][4],
                                this.stats[this.current][3] - StageScreen.cameraX + this.frameTable[animType][5],
                                this.stats[this.current][4] - StageScreen.cameraY - this.frameTable[animType][6],
                                Graphics.HCENTER | Graphics.VCENTER);
                        break;
                }
            }
        }
    }

    public final void update() {
        for (int i = 0; i < this.count; i++) {
            this.current = this.activeIndices[i];
            if (this.flags[this.current][0] == 1) {
                // stats[5] counts up to the type's delay, and the frame logic runs only once that
                // delay is reached; mode-1 types have delay 0, so they advance on every call.
                if (this.stats[this.current][5] < (this.typeTable[this.flags[this.current][2]][3] & 255)) {
                    this.stats[this.current][5]++;
                } else {
                    switch (this.typeTable[this.flags[this.current][2]][0]) {
                        case 1:
                            // Type 7 has 5 frames: four calls take frame 0 to 4, and the fifth,
                            // finding frame 4 not below 4 and a next type of 0, marks the effect.
                            // A nonzero next type would switch the type but keep the frame index.
                            if (this.stats[this.current][1] < (this.typeTable[this.flags[this.current][2]][5] & 255) - 1) {
                                this.stats[this.current][1]++;
                                break;
                            } else if (this.typeTable[this.flags[this.current][2]][2] == 0) {
                                this.flags[this.current][5] = 1;
                                break;
                            } else {
                                this.flags[this.current][2] = this.typeTable[this.flags[this.current][2]][2];
                                break;
                            }
                        // Each mode-3 type has delay 1, so it lasts two calls: the first raises
                        // stats[5] to 1, and the second resets it and moves to the next type. A
                        // chain spawned at type 1 runs through types 1 to 6 over twelve calls, and
                        // type 6, whose next type is 0, is marked on its second call. Mode 0
                        // reaches no case, so a type-0 effect never ends.
                        case 3:
                            this.stats[this.current][1]++;
                            this.stats[this.current][5] = 0;
                            if (this.typeTable[this.flags[this.current][2]][2] == 0) {
                                this.flags[this.current][5] = 1;
                                break;
                            } else {
                                this.flags[this.current][2] = this.typeTable[this.flags[this.current][2]][2];
                                break;
                            }
                    }
                }
            }
        }
        // Walking backwards keeps the entries not yet visited below the removal point, where
        // shifting does not move them. Removal happens in the same update, so a marked effect is
        // never drawn again.
        for (int i = this.count - 1; i >= 0; i--) {
            this.current = this.activeIndices[i];
            if (this.flags[this.current][5] == 1) {
                // Example: activeIndices [4, 7, 9] with slot 7 marked (stats[0] = 1) becomes [4,
                // 9] with count 2. Slot 9's stats[0] drops from 2 to 1, keeping each stored
                // position equal to its index.
                int slot = this.stats[this.current][0];
                this.flags[this.current][0] = 0;
                for (int k = slot; k < this.count - 1; k++) {
                    this.activeIndices[k] = this.activeIndices[k + 1];
                }
                this.count--;
                for (int k = slot; k < this.count; k++) {
                    this.stats[this.activeIndices[k]][0]--;
                }
            }
        }
    }
}
