/*
 * Plays through stage progress with GameHarness and checks the stage's counters, the player's
 * pickups and the save record by reflection. clearWithCode enters a code that jumps to phase 4,
 * the clear screen; skipStory waits until the stage is loaded and out of phase 6, then pages
 * phases 1 and 7, the intro and the endings; hurtByOwnBomb costs one heart on the start tile. The
 * record store is read directly: byte 0 is the stage to continue at and bytes 1 and 2 the score,
 * low byte first. The restart test relies on start(null) reusing the emulator's in-memory store.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * New game and continue, pickups, potions, crystals and the box, stage clear and its save, the
 * endings and the record across a restart.
 */
public class ProgressTest extends GameHarness {

    Player2 player() throws Exception {
        return (Player2) get(stage(), "player");
    }

    int counter(String name) throws Exception {
        return getInt(stage(), name);
    }

    void clearWithCode() throws Exception {
        press(STAR, HASH, ZERO, NINE, HASH);
        assertEquals(4, stage().phase);
    }

    void skipStory() throws Exception {
        waitFor(() -> scene() == 3 && stage().phase != 6);
        // The stage is fetched once, and its phase is read again after each press.
        for (StageScreen stage = stage(); stage.phase == 1 || stage.phase == 7;) {
            press(FIVE);
        }
    }

    /**
     * A bomb on the start tile with the player one tile up: the burst takes a heart. Placing a bomb
     * leaves the player facing down, and so does the hurt pose that follows the hit.
     */
    void hurtByOwnBomb() throws Exception {
        // The bomb goes on (5, 5); the first UP only turns, the second reaches (5, 4), inside the
        // burst.
        press(FIVE);
        waitFor(() -> Player2.state == 0);
        step(UP);
        step(UP);
        waitFor(() -> player().health == 2);
        // The pause lets the hurt pose begin, so the wait does not end on the idle state before
        // it.
        Thread.sleep(200);
        waitFor(() -> Player2.state == 0);
    }

    @Test
    public void newGameLoadsStageOneWithItsStory() throws Exception {
        toMenu();
        press(FIVE);
        assertEquals(9, scene());
        waitFor(() -> scene() == 3);
        assertEquals(1, counter("stage"));
        assertEquals(1, stage().phase);
        assertEquals(0, getInt(DialogBox.instance, "index"));
        skipStory();
        assertEquals(2, stage().phase);
        waitFor(() -> getInt(MusicPlayer.instance, "currentTrack") == 3);
    }

    @Test
    public void continueWithoutARecordStartsStageOne() throws Exception {
        toMenu();
        press(DOWN, FIVE);
        waitFor(() -> scene() == 3);
        assertEquals(1, game.saveMode);
        assertEquals(1, counter("stage"));
        assertEquals(3, counter("bombs"));
        assertEquals(5, counter("potions"));
    }

    @Test
    public void pickupsAreTakenWithTheirLines() throws Exception {
        play();
        hurtByOwnBomb();
        // One turn and three moves reach (5, 1); along row 1, column 6 gives back the used bomb, 7
        // and 8 raise boostMode, 9 restores a heart and 10 adds 50 gold.
        step(UP);
        step(UP);
        step(UP);
        step(UP);
        step(RIGHT);
        step(RIGHT);
        assertEquals(3, counter("bombs"));
        step(RIGHT);
        assertEquals(1, player().boostMode);
        step(RIGHT);
        assertEquals(2, player().boostMode);
        step(RIGHT);
        assertEquals(3, player().health);
        step(RIGHT);
        assertEquals(50, counter("gold"));
        // The gold gauge is still counting up when checked, and each taken pickup leaves its tile
        // at 0.
        assertFalse((Boolean) get(get(stage(), "goldGauge"), "done"));
        for (int col = 6; col <= 10; col++) {
            assertEquals(0, stage().tileData[tile(col, 1)][0]);
        }
        boolean[] seen = (boolean[]) get(stage(), "seen");
        // Each pickup's line marks its entry in seen.
        assertTrue(seen[45] && seen[40] && seen[41] && seen[46] && seen[54]);
    }

    @Test
    public void potionHealsWhilePotionsAreLeft() throws Exception {
        play();
        hurtByOwnBomb();
        // A potion heals 2 to 3 and uses one of five; a second at full health uses none.
        press(THREE);
        assertEquals(3, player().health);
        assertEquals(4, counter("potions"));
        press(THREE);
        assertEquals(4, counter("potions"));
        // With saveHealth zeroed, the stage reloaded through the code entry starts with no
        // potions, so THREE leaves health at 2.
        game.saveHealth = 0;
        press(STAR, HASH, ZERO, ZERO, HASH, RIGHT, FIVE);
        skipStory();
        hurtByOwnBomb();
        press(THREE);
        assertEquals(2, player().health);
        assertEquals(0, counter("potions"));
    }

    @Test
    public void crystalsAreCarriedIntoTheBoxAndClearTheStage() throws Exception {
        play();
        step(LEFT);
        step(LEFT);
        step(DOWN);
        // canHarvest is true while facing the crystal and false once the crystal is carried down
        // into the box, which raises boxed to 1.
        assertTrue(stage().canHarvest());
        step(DOWN);
        step(DOWN);
        assertFalse(stage().canHarvest());
        assertEquals(1, counter("boxed"));
        step(RIGHT);
        step(RIGHT);
        assertTrue(stage().canHarvest());
        assertEquals(1, getInt(player(), "loopCount"));
        step(LEFT);
        step(LEFT);
        step(DOWN);
        step(DOWN);
        assertEquals(2, counter("boxed"));
        // The second boxed crystal clears the stage, phase 4.
        assertEquals(4, stage().phase);
    }

    @Test
    public void clearCodeShowsTheWinScreenAndFiveSavesAndGoesOn() throws Exception {
        play();
        clearWithCode();
        // The clear gives five stars, track 0 and a score target of 5000, which the gauge's
        // displayed value counts up to.
        assertEquals(5, counter("stars"));
        assertEquals(0, getInt(MusicPlayer.instance, "currentTrack"));
        Gauge score = (Gauge) get(stage(), "scoreGauge");
        assertEquals(5000, score.value);
        waitFor(() -> getInt(score, "current") == 5000);
        press(FIVE);
        waitFor(() -> scene() == 3);
        assertEquals(2, counter("stage"));
        assertEquals(2, stage().phase);
        assertEquals(5000, counter("score"));
        // FIVE saves stage 2 and the score: 5000 is stored as 136 and 19, since 136 + 19 * 256 =
        // 5000.
        byte[] record = RecordStoreUtil.loadRecord("kmzgzys");
        assertEquals(2, record[0]);
        assertEquals(5000, (record[1] & 255) + ((record[2] & 255) << 8));
    }

    @Test
    public void lastStageWithoutFiveStarsPlaysTheEnding() throws Exception {
        play();
        clearWithCode();
        press(FIVE);
        skipStory();
        // The clear that follows this change ends with fewer than five stars.
        stage().waveTable[2][0] = 1;
        Thread.sleep(500);
        clearWithCode();
        assertTrue(counter("stars") < 5);
        press(FIVE);
        // Without five stars, FIVE plays the ending from dialog 8, and the record stays at stage
        // 2.
        assertEquals(7, stage().phase);
        assertEquals(8, getInt(DialogBox.instance, "index"));
        Thread.sleep(200);
        assertEquals(2, RecordStoreUtil.loadRecord("kmzgzys")[0]);
        skipStory();
        waitFor(() -> scene() == 2);
    }

    @Test
    public void fiveStarsOpenTheSecretStageAndItsEnding() throws Exception {
        play();
        clearWithCode();
        press(FIVE);
        skipStory();
        clearWithCode();
        press(FIVE);
        skipStory();
        assertEquals(3, counter("stage"));
        clearWithCode();
        press(FIVE);
        // Five stars on stage 2 open stage 3, whose clear plays the ending from dialog 19.
        assertEquals(19, getInt(DialogBox.instance, "index"));
        skipStory();
        waitFor(() -> scene() == 2);
    }

    @Test
    public void theRecordSurvivesARestart() throws Exception {
        play();
        clearWithCode();
        press(FIVE);
        waitFor(() -> scene() == 3);
        quit();
        // The same emulator starts the MIDlet again, so continue finds stage 2 and 5000 in the
        // record.
        start(null);
        toMenu();
        press(DOWN, FIVE);
        waitFor(() -> scene() == 3);
        assertEquals(2, counter("stage"));
        assertEquals(5000, counter("score"));
    }
}
