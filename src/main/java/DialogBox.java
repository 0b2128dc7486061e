/*
 * Runs a scripted conversation in a framed box along rows of the transitions table. open picks the
 * starting row, update drives a per-tick state machine (load the row's portrait, slide it in, type
 * the text through a TextPager), and paint draws portrait, frame and text. When a row's text ends,
 * update follows the row's next link or sets finished. state, finished and the image slot numbers
 * are static, so they are shared by every instance. initStatic must run before open, because open
 * reads the width of the frameSlot image, and close releases the portrait image and the pager.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Typed dialogue box that can slide in a portrait. update moves state 0 (load portrait), 1
 * (slide), 2 (text). Setting finished to true ends it, and from then on paint and update do nothing
 * until the next open.
 */
public final class DialogBox {

    /**
     * Cleared by open and set only by update in state 2, when no page and no next row remain.
     */
    public static boolean finished;
    public static DialogBox instance;

    
    /**
     * Created only in open for a non-zero mode; mode 0 never reaches setup, pager.draw or the
     * state 2 code, so it leaves this null.
     */
    private TextPager pager;
    private int mode;
    /**
     * Maps pos for mode 1 to a starting row in transitions: pos 0 starts at row 0, 1 at row 8 and
     * 2 at row 19.
     */
    private int[] layout;
    /**
     * Box geometry read by drawBox and setup: 0 x, 1 y, 2 width, 3 height, 7 count of full 12-px
     * side tiles, 8 leftover side height, 9 count of full 12-px top/bottom tiles, 10 leftover
     * top/bottom width.
     */
    private int[] bounds;
    private static int state;        // 0, 1(face anim), 2(text)
    private int index;
    /**
     * Counts portrait slide steps in state 1, from 0 up to 4.
     */
    private int frame;
    /**
     * Left edge of the portrait, moved by portraitStep once per slide step.
     */
    private int portraitX;
    private int portraitStep;
    /**
     * Ticks waited after a page is fully typed; auto-advance happens once it passes pauseMax.
     */
    private int pause;
    private int pauseMax;
    private static int portraitSlot;
    private static int frameSlot;
    private int[][] transitions;
    /**
     * Each row: 0 the number put into the "/man<n>.png" file name, 1 the frame to draw (0 draws
     * the whole image), 2 the side it slides from (0 from the left, otherwise from the right).
     */
    private byte[][] portraits;
    
    

    public DialogBox() {
        layout = new int[]{0, 8, 19};

        // Each row holds: portrait row in portraits or -1 for none, text index for setup, next row or
        // -1 to end. Row 0 shows portrait 1 with text 4, then continues at row 1.
        transitions = new int[][]{
            {1, 4, 1}, {0, 5, 2}, {0, 6, 3},
            {1, 7, 4}, {1, 8, 5}, {1, 9, 6},
            {0, 10, 7}, {1, 11, -1}, {-1, 12, 9},
            {0, 13, 10}, {1, 14, 11}, {0, 15, 12},
            {-1, 16, 13}, {2, 17, 14}, {0, 18, 15},
            {2, 19, 16}, {-1, 20, 17}, {0, 21, 18},
            {-1, 22, -1}, {-1, 23, 20}, {-1, 24, 21},
            {-1, 25, 22}, {0, 26, 23}, {2, 27, 24},
            {3, 28, 25}, {3, 29, 26}, {0, 30, 27},
            {3, 31, 28}, {0, 32, 29}, {-1, 33, -1},
            {0, 33, -1}
        };

        portraits = new byte[][]{
            {0, 0, 1}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}
        };
    }

    /**
     * Creates the shared instance and fixes the ImageBank slots for the frame and the portrait,
     * plus the 40-tick page pause.
     */
    public static void initStatic() {
        instance = new DialogBox();
        instance.pauseMax = 40;
        frameSlot = 89;
        portraitSlot = 99;
    }

    /**
     * Mode 0 draws only the frame; mode 1 uses pos as an index into layout; mode 2 uses pos as a
     * transitions row directly; mode 3 also starts at row pos, but with textIndex as its text, and
     * then runs as mode 2.
     */
    public final void open(int mode, int pos, int textIndex, int x, int y, int width, int height) {
        this.mode = mode;

        if (this.mode != 0) {
            pager = new TextPager();

            pager.init();
        }



        // Top and bottom edges span width - 14 between the 7-px corners; for width 240 that is
        // 226, giving 18 full 12-px tiles (bounds[9]) and a 10-px remainder (bounds[10]).
        bounds = null;
        bounds = new int[11];
        bounds[0] = 0;
        bounds[1] = y;
        bounds[2] = width;
        bounds[3] = 60;
        bounds[4] = 1;
        bounds[5] = 24;
        bounds[6] = ImageBank.getImageWidth(frameSlot) - 4;
        // Four 12-px side tiles start at y + 6 and cover 48 px, so with the 6-px corners above and
        // below they fill the fixed height of 60 exactly, leaving no remainder.
        bounds[7] = 4;
        bounds[8] = 0;
        bounds[9] = (width - 14) / 12;
        bounds[10] = (width - 14) % 12;

        finished = false;
        // Resetting to 0 makes the next update load the starting row's portrait.
        state = 0;

        switch (this.mode) {
            case 0:
                break;
            case 1:
                this.index = layout[pos];
                setup(transitions[this.index][1]);
                break;
            case 2:
                this.index = pos;
                setup(transitions[this.index][1]);
                break;
            case 3:
                // Rewritten to 2 so that paint and update handle this case like mode 2.
                this.mode = 2;
                this.index = pos;
                setup(textIndex);
                System.out.println("DialogInit =");
                break;
        }
    }

    /**
     * Sets state back to 0 so each new row reloads its own portrait, then lays the text out inset
     * 7 px left and right and 5 px top and bottom; for width 240 and height 60 the text area is
     * 226 by 50 at (7, y + 5).
     */
    private void setup(int pos) {
        state = 0;
        pause = 0;
        pager.loadFont(true);
        pager.setColor(255, 255, 255);
        pager.setLayout(bounds[0] + 7, bounds[1] + 5, bounds[2] - 14, bounds[3] - 10, 10);
        pager.setTextIndex(pos);
        pager.paginate();
        pager.setMode(1);
    }

    /**
     * The portrait is drawn only once state 0 has loaded it. It is anchored bottom-left at the
     * box's top edge, and it is drawn before the box so the box overlaps it.
     */
    public final void paint(Graphics g) {
        if (!finished) {
            switch (this.mode) {
                case 0:
                    drawBox(g);
                    break;
                case 1:
                case 2:
                    if (state != 3) {
                        if (state > 0 && transitions[index][0] >= 0) {
                            if (portraits[transitions[index][0]][1] == 0) {
                                ImageBank.drawAnchored(g, portraitSlot, portraitX, bounds[1], Graphics.BOTTOM | Graphics.LEFT);
                            } else {
                                ImageBank.drawFrame(g, portraitSlot, portraitX, bounds[1], portraits[transitions[index][0]][1], Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }

                        drawBox(g);
                        pager.draw(g);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    public final void close() {
        ImageBank.unloadImage(portraitSlot);
        bounds = null;
        pager = null;
    }

    /**
     * Called once per tick with the current key code; each call does at most one step of the state
     * machine.
     */
    public final void update(int key) {
        if (!finished) {
            switch (state) {
                case 0:
                    if (mode > 0) {
                        if (transitions[index][0] >= 0) {
                            frame = 0;
                            // Loading into the same slot replaces the previous row's portrait.
                            ImageBank.loadImageFile(portraitSlot, "/man" + portraits[transitions[index][0]][0] + ".png");

                            int w = ImageBank.getImageWidth(portraitSlot);
                            // From the left, the portrait starts fully outside the box and ends
                            // flush with its left edge: with w 80 and x 0 it goes -80, -60, -40,
                            // -20, 0. From the right, it starts at the right edge and ends w px
                            // inside it.
                            if (portraits[transitions[index][0]][2] == 0) {
                                portraitStep = w / 4;
                                portraitX = bounds[0] - w;
                            } else {
                                portraitStep = -w / 4;
                                portraitX = bounds[0] + bounds[2];
                            }

                            state = 1;
                        } else {
                            // A row with no portrait (-1) goes straight to text.
                            state = 2;
                        }
                    }

                    break;
                case 1:

                    // Four steps move the portrait its full width; the fifth call switches to
                    // text.
                    if (frame < 4) {
                        portraitX += portraitStep;
                        frame++;
                    } else {
                        state = 2;
                    }
                    break;
                case 2:
                    // keys 5 and 7 skip straight to the next page
                    if (key == 5 || key == 7) {

                        if (pager.hasNextPage()) {
                            pager.nextPage();
                            // Returning here keeps the key press from also typing a character on
                            // the same tick.
                            return;
                        } else if (transitions[index][2] >= 0) {
                            index = transitions[index][2];
                            setup(transitions[index][1]);

                            return;
                        } else {
                            finished = true;

                        }

                    } else if (pager.hasNextChar()) {
                        // Without a key, one character is revealed per tick.
                        pager.advanceChar();

                    } else {

                        // With pauseMax 40, pause counts up to 40 and the advance happens on the
                        // following tick.
                        if (pause < pauseMax) {
                            pause++;
                        } else {
                            pause = 0;
                            if (pager.hasNextPage()) {
                                pager.nextPage();

                            } else if (transitions[index][2] >= 0) {
                                // setup puts state back to 0, so the next row's portrait loads and
                                // slides in before its text.
                                index = transitions[index][2];
                                setup(transitions[index][1]);

                            } else {
                                finished = true;
                            }

                        }
                    }
                    break;
            }
        }
    }

    /**
     * Fills the inside black, inset by 3 px, then tiles the edges from frameSlot: sides from the
     * 4x12 piece at (0,0), top and bottom from the 12x4 pieces at (11,0) and (11,8), corners from
     * the 7x6 pieces at (4,0) and (4,6).
     */
    private void drawBox(Graphics g) {
        g.setColor(0,0,0);
        g.fillRect(bounds[0] + 3, bounds[1] + 3, bounds[2] - 6, bounds[3] - 6);
        for (int r = 0; r < bounds[7]; r++) {
            ImageBank.drawRegionAligned(g, frameSlot, 0, 0, 4, 12, 0, bounds[0], bounds[1] + 6 + r * 12, 0);
            ImageBank.drawRegionAligned(g, frameSlot, 0, 0, 4, 12, 0, bounds[0] + bounds[2] - 4, bounds[1] + 6 + r * 12, 0);
        }
        if (bounds[8] > 0) {
            ImageBank.drawRegionAligned(g, frameSlot, 0, 0, 4, bounds[8], 0, bounds[0], bounds[1] + 6 + 12 * bounds[7], 0);
            ImageBank.drawRegionAligned(g, frameSlot, 0, 0, 4, bounds[8], 0, bounds[0] + bounds[2] - 4, bounds[1] + 6 + 12 * bounds[7], 0);
        }

        for (int c = 0; c < bounds[9]; c++) {
            ImageBank.drawRegionAligned(g, frameSlot, 11, 0, 12, 4, 0, bounds[0] + 7 + c * 12, bounds[1], 0);
            ImageBank.drawRegionAligned(g, frameSlot, 11, 8, 12, 4, 0, bounds[0] + 7 + c * 12, bounds[1] + bounds[3] - 4, 0);
        }
        if (bounds[10] > 0) {
            ImageBank.drawRegionAligned(g, frameSlot, 11, 0, bounds[10], 4, 0, 7 + bounds[0] + 12 * bounds[9], bounds[1], 0);
            ImageBank.drawRegionAligned(g, frameSlot, 11, 8, bounds[10], 4, 0, 7 + bounds[0] + 12 * bounds[9], bounds[1] + bounds[3] - 4, 0);
        }

        // Left corners; the bottom one is anchored at the bottom edge so it ends exactly at y +
        // height.
        ImageBank.drawRegionAligned(g, frameSlot, 4, 0, 7, 6, 0, bounds[0], bounds[1], 0);
        ImageBank.drawRegionAligned(g, frameSlot, 4, 6, 7, 6, 0, bounds[0], bounds[1] + bounds[3], Graphics.BOTTOM | Graphics.LEFT);


        // The right corners reuse the left corner pieces mirrored, placed at the right edge.
        ImageBank.drawRegionAligned(g, frameSlot, 4, 0, 7, 6, Sprite.TRANS_MIRROR, bounds[0] + bounds[2], bounds[1], Graphics.TOP | Graphics.RIGHT);
        ImageBank.drawRegionAligned(g, frameSlot, 4, 6, 7, 6, Sprite.TRANS_MIRROR, bounds[0] + bounds[2], bounds[1] + bounds[3], Graphics.BOTTOM | Graphics.RIGHT);
    }
}
