/*
 * Plays stage 1 through GameHarness key presses and reads the stage's private state by reflection
 * to check bombs, bursts, monster walking and fire, blocking, god mode, death and retry. The
 * helpers below read the enemy manager's active count, each slot's stat and state arrays, and the
 * player's health, so each test first loads a stage with play() or newGame(). Tiles are addressed
 * as tile(col, row) = row * 12 + col, so (8, 4) is 56. In the walks here, a press in a new
 * direction only turns the player and a press in the facing direction moves one tile: from the
 * start (5, 5), two UP reach (5, 3), but after a bomb is placed facing down three UP are needed.
 */
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Bombs, bursts, monsters and their fire, and death, on stage 1. The monster at (11, 4) walks row
 * 4 between the map's edge and the rock at (6, 4), turning at each end.
 */
public class DangerTest extends GameHarness {

    int monsters() throws Exception {
        // activeCount is the number of living monsters: 4 on stage 1, and 3 once the bomb test's
        // burst has killed slot 0.
        return getInt(get(stage(), "enemies"), "activeCount");
    }

    int[] monsterStats(int slot) throws Exception {
        // Index 1 of a slot's stats is the monster's tile, which the waits compare with tile().
        return ((int[][]) get(get(stage(), "enemies"), "enemyStats"))[slot];
    }

    /**
     * The slot's own state array is returned, so a write through it changes the monster, as
     * aMonsterTurning... does.
     */
    byte[] monsterStates(int slot) throws Exception {
        return ((byte[][]) get(get(stage(), "enemies"), "enemyStates"))[slot];
    }

    int health() throws Exception {
        // Health starts at 3, the value the tests expect after a retry or a burst that misses.
        return ((Player2) get(stage(), "player")).health;
    }

    /**
     * From (5, 3) right to (8, 3), facing down; once the monster is at the right end of its row,
     * facing the edge, one step down into the row at (8, 4), in its path back.
     */
    void intoTheMonstersRow() throws Exception {
        // The first RIGHT only turns the player, so four presses go from column 5 to column 8; the
        // DOWN after them turns without moving, since the assertion below finds one row lower than
        // (8, 3).
        for (int i = 0; i < 4; i++) {
            step(RIGHT);
        }
        step(DOWN);
        // Entering only once slot 0 is at (11, 4) with state[3] = 4 means the monster is about to
        // walk back towards column 8, so it meets the player there.
        waitFor(() -> monsterStats(0)[1] == tile(11, 4) && monsterStates(0)[3] == 4);
        step(DOWN);
        assertEquals(tile(8, 4), Player2.tileIndex);
    }

    @Test
    public void bombBurstsBreakingTheObstacleAndKillingTheMonster() throws Exception {
        // The first FIVE on the start tile places a bomb and takes the count from 3 to 2; a second
        // FIVE on that tile gives pose 7, the same pose as having no bombs left.
        play();
        press(FIVE);
        waitFor(() -> Player2.state == 0);
        assertEquals(2, getInt(stage(), "bombs"));
        press(FIVE);
        assertEquals(7, Player2.state);
        waitFor(() -> Player2.state == 0);
        // After placing a bomb the player faces down, so this UP only turns and the next two reach
        // (5, 3), clear of the burst.
        step(UP);
        step(UP);
        step(UP);
        assertEquals(tile(5, 3), Player2.tileIndex);
        // An entry of 0 in tileData[t][0] is taken as open: the obstacle at (5, 6) under the bomb
        // breaks, while (4, 4), not in line with the bomb, keeps its 1.
        waitFor(() -> stage().tileData[tile(5, 6)][0] == 0);
        assertTrue(stage().tileData[tile(4, 4)][0] == 1);
        intoTheMonstersRow();
        // State[3] = 2 marks the monster coming back, so the bomb placed at (8, 4) lies in its
        // path.
        waitFor(() -> monsterStates(0)[3] == 2);
        press(FIVE);
        waitFor(() -> Player2.state == 0);
        step(UP);
        step(UP);
        step(UP);
        assertEquals(tile(8, 2), Player2.tileIndex);
        // The burst has not yet come as the player reaches (8, 2), so 4 monsters are still
        // counted; after it slot 0's state[0] is 0, and health stays 3 because the player is two
        // rows away.
        assertEquals(4, monsters());
        waitFor(() -> monsters() == 3);
        assertEquals(0, monsterStates(0)[0]);
        assertEquals(3, health());
    }

    @Test
    public void noBombsLeftShowsTheNoPose() throws Exception {
        play();
        // With saveLevel zeroed, the code entry and level pick reload a stage that starts with no
        // bombs, so the first FIVE after the story gives pose 7 and the count stays 0.
        game.saveLevel = 0;
        press(STAR, HASH, ZERO, ZERO, HASH, RIGHT, FIVE);
        waitFor(() -> scene() == 3 && stage().phase == 1);
        while (stage().phase == 1) {
            press(FIVE);
        }
        press(FIVE);
        assertEquals(7, Player2.state);
        assertEquals(0, getInt(stage(), "bombs"));
    }

    @Test
    public void burstSpreadsToNeighboursThatNoRockStops() throws Exception {
        play();
        // This UP moves the player to (5, 4), where the bomb goes; then one turn and two moves
        // reach (5, 2).
        step(UP);
        press(FIVE);
        waitFor(() -> Player2.state == 0);
        step(UP);
        step(UP);
        step(UP);
        assertEquals(tile(5, 2), Player2.tileIndex);
        // Burst effects are read as soon as the first one is active, and index 6 of each effect's
        // stats is taken as its tile.
        waitFor(() -> Effects.instance.count > 0);
        Set<Integer> tiles = new HashSet<Integer>();
        for (int i = 0; i < Effects.instance.count; i++) {
            tiles.add(Effects.instance.stats[Effects.instance.activeIndices[i]][6]);
        }
        assertTrue(tiles.contains(tile(5, 4)) && tiles.contains(tile(5, 3)) && tiles.contains(tile(5, 5)));
        // The burst covers (5, 3), (5, 4) and (5, 5) in the bomb's column but neither (4, 4) nor
        // (6, 4) beside it.
        assertTrue(!tiles.contains(tile(4, 4)) && !tiles.contains(tile(6, 4)));
    }

    @Test
    public void aBombOrAMonsterStopsThePlayer() throws Exception {
        play();
        step(UP);
        step(UP);
        // The first RIGHT only turns, so three presses end at (7, 3); the DOWN after them turns
        // the player to face row 4.
        step(RIGHT);
        step(RIGHT);
        step(RIGHT);
        step(DOWN);
        // The step is taken once slot 0 stands on (7, 4) with state[2] = 0, so the monster is in
        // the way; downMoveCode reports 5 for this block.
        waitFor(() -> monsterStats(0)[1] == tile(7, 4) && monsterStates(0)[2] == 0);
        step(DOWN);
        assertEquals(tile(7, 3), Player2.tileIndex);
        assertEquals(5, stage().downMoveCode());
        press(FIVE);
        waitFor(() -> Player2.state == 0);
        // The bomb leaves the player facing down, so UP turns, UP moves to (7, 2), and of the two
        // DOWN presses the second is blocked by the bomb at (7, 3), reported as 7.
        step(UP);
        step(UP);
        step(DOWN);
        step(DOWN);
        assertEquals(tile(7, 2), Player2.tileIndex);
        assertEquals(7, stage().downMoveCode());
    }

    @Test
    public void monstersWalkTurnAndTheirFireTakesAHeart() throws Exception {
        play();
        int[] tiles = new int[4];
        // Slot 0's tile is not recorded: slots 1 to 3 must each leave their first tile, showing
        // every other monster walks.
        for (int slot = 1; slot < 4; slot++) {
            tiles[slot] = monsterStats(slot)[1];
        }
        assertEquals(4, monsterStates(0)[3]);
        waitFor(() -> tiles[1] != monsterStats(1)[1] && tiles[2] != monsterStats(2)[1] && tiles[3] != monsterStats(3)[1]);
        step(UP);
        step(UP);
        intoTheMonstersRow();
        // Fire lands while the player stands at (8, 4) and slot 0 is beside it at (9, 4), having
        // turned back (state[3] = 2).
        waitFor(() -> health() < 3);
        assertEquals(tile(8, 4), Player2.tileIndex);
        assertEquals(tile(9, 4), monsterStats(0)[1]);
        assertEquals(2, monsterStates(0)[3]);
    }

    /**
     * While the story is up the monsters wait; paused, the test runs their AI once itself. The
     * behaviour-2 monster at (9, 10) arrives with its way up free and the player beside it.
     */
    @Test
    public void aMonsterTurningOnArrivalLeavesTheNextItsTurn() throws Exception {
        // Without paging the story, pausing stops the loop from moving monsters, so the direct
        // runAi call below is the one AI pass.
        newGame();
        pause();
        // Slot 2 is set to arrive with the player at (8, 10) beside it and its counter for slot 3
        // set to 5.
        monsterStates(2)[2] = 1;
        Player2.tileIndex = tile(8, 10);
        monsterStates(3)[6] = 5;
        ((EnemyManager) get(stage(), "enemies")).runAi();
        assertEquals(2, monsterStates(2)[3]);
        // Slot 3's state[6] drops from 5 to 4, so slot 2's turning did not cost slot 3 its pass.
        assertEquals(4, monsterStates(3)[6]);
    }

    @Test
    public void noMonsterHitsAPlayerStandingOnTheStartInFiveSeconds() throws Exception {
        play();
        for (int n = 1; n <= 3; n++) {
            if (n > 1) {
                // The code opens the level pick; RIGHT raises levelInput until it names stage n,
                // and FIVE loads it straight into phase 2.
                press(STAR, HASH, ZERO, ZERO, HASH);
                while (getInt(game, "levelInput") < n) {
                    press(RIGHT);
                }
                press(FIVE);
                waitFor(() -> scene() == 3 && stage().phase == 2);
            }
            assertEquals(n, getInt(stage(), "stage"));
            // Five seconds untouched on the start tile (5, 5) must leave all three hearts.
            Thread.sleep(5000);
            assertEquals(tile(5, 5), Player2.tileIndex);
            assertEquals(3, health());
        }
    }

    @Test
    public void godModeKeepsOneHeartAgainstFire() throws Exception {
        play();
        // God mode lets fire bring health down to 1 but no lower, and the stage stays in phase 2
        // instead of reaching phase 5, death.
        press(STAR, HASH, NINE, ZERO, HASH);
        step(UP);
        step(UP);
        intoTheMonstersRow();
        waitFor(() -> health() == 1);
        Thread.sleep(3000);
        assertEquals(1, health());
        assertEquals(2, stage().phase);
    }

    @Test
    public void deathShowsFailThenRetryRestoresAndGivingUpReturnsToTheMenu() throws Exception {
        play();
        press(FIVE);
        waitFor(() -> Player2.state == 0);
        step(UP);
        step(UP);
        step(UP);
        assertEquals(2, getInt(stage(), "bombs"));
        intoTheMonstersRow();
        // Phase 5 is death: the player shows pose 8 and music track 1 plays.
        waitFor(() -> stage().phase == 5);
        assertEquals(8, Player2.state);
        assertEquals(1, getInt(MusicPlayer.instance, "currentTrack"));
        // SOFT_LEFT retries the stage from its story, with health, bombs, start tile and all four
        // monsters restored.
        press(SOFT_LEFT);
        waitFor(() -> scene() == 3 && stage().phase == 1);
        assertEquals(3, health());
        assertEquals(3, getInt(stage(), "bombs"));
        assertEquals(tile(5, 5), Player2.tileIndex);
        assertEquals(4, monsters());
        while (stage().phase == 1) {
            press(FIVE);
        }
        step(UP);
        step(UP);
        intoTheMonstersRow();
        waitFor(() -> stage().phase == 5);
        // SOFT_RIGHT on the death screen gives up and returns to the menu, scene 2.
        press(SOFT_RIGHT);
        assertEquals(2, scene());
    }
}
