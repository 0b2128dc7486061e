import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Bombs, bursts, monsters and their fire, and death, on stage 1. The monster at (6, 5) sits in a
 * pocket whose only open side is the start tile; it turns there after about a second.
 */
public class DangerTest extends GameHarness {

    int monsters() throws Exception {
        return getInt(get(stage(), "enemies"), "activeCount");
    }

    int[] monsterStats(int slot) throws Exception {
        return ((int[][]) get(get(stage(), "enemies"), "enemyStats"))[slot];
    }

    byte[] monsterStates(int slot) throws Exception {
        return ((byte[][]) get(get(stage(), "enemies"), "enemyStates"))[slot];
    }

    int health() throws Exception {
        return ((Player2) get(stage(), "player")).health;
    }

    @Test
    public void bombBurstsBreakingTheObstacleAndKillingTheMonster() throws Exception {
        play();
        press(FIVE);
        waitFor(() -> Player2.state == 0);
        assertEquals(2, getInt(stage(), "bombs"));
        press(FIVE);
        assertEquals(7, Player2.state);
        waitFor(() -> Player2.state == 0);
        step(UP);
        step(UP);
        step(UP);
        assertEquals(tile(5, 3), Player2.tileIndex);
        assertEquals(4, monsters());
        waitFor(() -> stage().tileData[tile(5, 6)][0] == 0);
        assertEquals(3, monsters());
        assertEquals(0, monsterStates(0)[0]);
        assertTrue(stage().tileData[tile(4, 4)][0] == 1);
    }

    @Test
    public void noBombsLeftShowsTheNoPose() throws Exception {
        play();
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
        step(UP);
        press(FIVE);
        waitFor(() -> Player2.state == 0);
        step(UP);
        step(UP);
        step(UP);
        assertEquals(tile(5, 2), Player2.tileIndex);
        waitFor(() -> Enemies.instance.count > 0);
        Set<Integer> tiles = new HashSet<Integer>();
        for (int i = 0; i < Enemies.instance.count; i++) {
            tiles.add(Enemies.instance.stats[Enemies.instance.activeIndices[i]][6]);
        }
        assertTrue(tiles.contains(tile(5, 4)) && tiles.contains(tile(5, 3)) && tiles.contains(tile(5, 5)));
        assertTrue(!tiles.contains(tile(4, 4)) && !tiles.contains(tile(6, 4)));
    }

    @Test
    public void aBombOrAMonsterStopsThePlayer() throws Exception {
        play();
        step(RIGHT);
        step(RIGHT);
        assertEquals(tile(5, 5), Player2.tileIndex);
        assertEquals(5, stage().rightMoveCode());
        press(FIVE);
        waitFor(() -> Player2.state == 0);
        step(UP);
        step(UP);
        step(DOWN);
        step(DOWN);
        assertEquals(tile(5, 4), Player2.tileIndex);
        assertEquals(7, stage().downMoveCode());
    }

    @Test
    public void monstersWalkTurnAndTheirFireTakesAHeart() throws Exception {
        play();
        int[] tiles = new int[4];
        for (int slot = 1; slot < 4; slot++) {
            tiles[slot] = monsterStats(slot)[1];
        }
        assertEquals(4, monsterStates(0)[3]);
        waitFor(() -> Player2.tileIndex == tile(5, 5) && health() < 3);
        assertEquals(2, monsterStates(0)[3]);
        for (int slot = 1; slot < 4; slot++) {
            assertNotEquals(tiles[slot], monsterStats(slot)[1]);
        }
    }

    @Test
    public void godModeKeepsOneHeartAgainstFire() throws Exception {
        play();
        press(STAR, HASH, NINE, ZERO, HASH);
        waitFor(() -> health() == 1);
        Thread.sleep(3000);
        assertEquals(1, health());
        assertEquals(2, stage().phase);
    }

    @Test
    public void deathShowsFailThenRetryRestoresAndGivingUpReturnsToTheMenu() throws Exception {
        play();
        step(UP);
        press(FIVE);
        waitFor(() -> Player2.state == 0);
        step(DOWN);
        assertEquals(tile(5, 5), Player2.tileIndex);
        assertEquals(2, getInt(stage(), "bombs"));
        waitFor(() -> stage().phase == 5);
        assertEquals(8, Player2.state);
        assertEquals(1, getInt(MusicPlayer.instance, "currentTrack"));
        press(SOFT_LEFT);
        waitFor(() -> scene() == 3 && stage().phase == 1);
        assertEquals(3, health());
        assertEquals(3, getInt(stage(), "bombs"));
        assertEquals(tile(5, 5), Player2.tileIndex);
        assertEquals(4, monsters());
        while (stage().phase == 1) {
            press(FIVE);
        }
        waitFor(() -> stage().phase == 5);
        press(SOFT_RIGHT);
        assertEquals(2, scene());
    }
}
