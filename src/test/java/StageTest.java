/*
 * Tests that drive stage 1 of a fresh game through GameHarness: play() starts it, step and press
 * feed keys, and waitFor polls until a condition holds. Results are read back from static fields
 * of Player2, StageScreen and MusicPlayer, and from game fields looked up by name. Each test
 * checks tile indices, camera offsets and scene and subMode numbers after a fixed key sequence.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * Stage 1 from a new game: walking, the camera, the one-way passage, the panel, the codes and
 * pausing.
 */
public class StageTest extends GameHarness {

    @Test
    public void walksTileByTileStoppedByRocksAndTheEdge() throws Exception {
        play();
        assertEquals(tile(5, 5), Player2.tileIndex);
        // Reads row 130, column 120 of a 240-pixel-wide buffer, so the index is 130 * 240 + 120 =
        // 31320.
        assertEquals(0x005ADC, screen()[130 * 240 + 120]);
        step(UP);
        assertEquals(tile(5, 4), Player2.tileIndex);
        // Horizontally the camera keeps the player 120 pixels from its left edge, half of the
        // 240-pixel width.
        assertEquals(Player2.posX - 120, StageScreen.cameraX);
        assertEquals(Player2.posY - stage().y / 2 - 2, StageScreen.cameraY);
        step(LEFT);
        step(LEFT);
        // Two LEFT steps leave the tile at (5, 4), so that direction is blocked.
        assertEquals(tile(5, 4), Player2.tileIndex);
        step(UP);
        // After the extra UP step, each further UP moves one row, from row 3 down to row 0.
        for (int row = 3; row >= 0; row--) {
            step(UP);
            assertEquals(tile(5, row), Player2.tileIndex);
        }
        // At row 0 another UP leaves the tile unchanged.
        step(UP);
        assertEquals(tile(5, 0), Player2.tileIndex);
        // Here the camera stops following the player and is held at 30 - 146 = -116.
        assertEquals(30 - 146, StageScreen.cameraY);
    }

    @Test
    public void cameraStopsAtTheOuterEdgeOfTheBorder() throws Exception {
        play();
        step(LEFT);
        step(LEFT);
        for (int row = 7; row <= 11; row++) {
            step(DOWN);
        }
        assertEquals(tile(2, 8), Player2.tileIndex);
        step(RIGHT);
        step(RIGHT);
        step(DOWN);
        step(DOWN);
        step(DOWN);
        step(DOWN);
        assertEquals(tile(3, 11), Player2.tileIndex);
        // The bottom clamp is 16 rows of 32 pixels, so 512 pixels, less the stage height y.
        assertEquals((12 + 4) * 32 - stage().y, StageScreen.cameraY);
    }

    @Test
    public void arrowsCarryThePlayerToFreeGround() throws Exception {
        play();
        step(LEFT);
        step(LEFT);
        // Two LEFT steps from (5, 5) end on (2, 6), a tile that neither step reaches directly.
        assertEquals(tile(2, 6), Player2.tileIndex);
        assertEquals(0, Player2.state);
        assertEquals(3, stage().nextDirection());
    }

    @Test
    public void panelResumesRestartsSwitchesSoundHelpsAndLeaves() throws Exception {
        play();
        step(UP);
        press(SOFT_RIGHT);
        assertEquals(5, scene());
        // Menu keys are pressed only once subMode has reached 1.
        waitFor(() -> getInt(game, "subMode") == 1);
        press(FIVE);
        assertEquals(3, scene());
        press(SOFT_RIGHT);
        waitFor(() -> getInt(game, "subMode") == 1);
        // Music and sound switch together, so each FIVE flips both flags.
        press(DOWN, DOWN, FIVE);
        assertTrue(MusicPlayer.musicEnabled && MusicPlayer.soundEnabled);
        press(FIVE);
        assertFalse(MusicPlayer.musicEnabled || MusicPlayer.soundEnabled);
        press(DOWN, FIVE);
        assertEquals(2, getInt(game, "subMode"));
        // The menu text joins two textTable entries with "& &" between them.
        assertEquals(TextPager.textTable[3] + "& &" + TextPager.textTable[1], get(get(game, "menu"), "text"));
        press(SOFT_LEFT);
        waitFor(() -> getInt(game, "subMode") == 1);
        press(DOWN, FIVE);
        assertEquals(3, getInt(game, "subMode"));
        press(SOFT_RIGHT);
        waitFor(() -> getInt(game, "subMode") == 1);
        StageScreen before = stage();
        press(UP, UP, UP);
        assertEquals(1, getInt(game, "spriteIndex"));
        press(FIVE);
        waitFor(() -> scene() == 3);
        // Restarting builds a new StageScreen rather than reusing the old one.
        assertNotSame(before, stage());
        assertEquals(1, stage().phase);
        assertEquals(tile(5, 5), Player2.tileIndex);
        // FIVE is pressed repeatedly until the stage leaves phase 1.
        while (stage().phase == 1) {
            press(FIVE);
        }
        press(SOFT_RIGHT);
        waitFor(() -> getInt(game, "subMode") == 1);
        press(UP, FIVE, SOFT_LEFT);
        assertEquals(2, scene());
    }

    @Test
    public void stageEntryRejectsAWrongNumberAndLoadsAGoodOne() throws Exception {
        play();
        // Code 00 is rejected and leaves the game in scene 5 with subMode 4.
        press(STAR, HASH, ZERO, ZERO, HASH);
        assertEquals(5, scene());
        assertEquals(4, getInt(game, "subMode"));
        press(FIVE);
        assertTrue(getInt(Banner.instance, "timer") > 0);
        int yellow = 0;
        for (int pixel : screen()) {
            // Counts pixels whose red and green exceed 200 and whose blue is below 80.
            yellow += (pixel >> 16) > 200 && (pixel >> 8 & 255) > 200 && (pixel & 255) < 80 ? 1 : 0;
        }
        assertTrue(yellow > 0);
        press(RIGHT, RIGHT, RIGHT, RIGHT, FIVE);
        assertEquals(5, scene());
        // Two LEFT presses from the value reached on screen select stage 2, which also sets
        // saveMode and phase to 2.
        press(LEFT, LEFT, FIVE);
        waitFor(() -> scene() == 3);
        assertEquals(2, getInt(stage(), "stage"));
        assertEquals(2, game.saveMode);
        assertEquals(2, stage().phase);
    }

    @Test
    public void codeSwitchesGodMode() throws Exception {
        play();
        press(STAR, HASH, NINE, ZERO, HASH);
        assertTrue(stage().godMode);
        // Entering code 90 a second time turns godMode off again.
        press(STAR, HASH, NINE, ZERO, HASH);
        assertFalse(stage().godMode);
    }

    @Test
    public void pauseInPlayResumesIntoThePanel() throws Exception {
        play();
        // Hiding the app during play moves to scene 8, and FIVE then leads to scene 5.
        game.hideNotify();
        assertEquals(8, scene());
        press(FIVE);
        assertEquals(5, scene());
    }
}
