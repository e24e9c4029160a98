import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 18: paid exits lead through levels 2-5, each with its own map, standing at its start; level 5's door wins. */
public class LevelsTest {
    static final int[][] SIZES = { { 112, 84 }, { 90, 96 }, { 82, 90 }, { 72, 36 }, { 82, 30 } };

    @Test
    public void paidExitsLoadLevelsTwoToFiveWithThePlayerOnTheFloorAtTheStart() {
        Phone phone = Phone.paidTo(1);
        AdventureCanvas game = phone.game;
        for (int level = 2; level <= 5; level++) {
            phone.exitLevel();
            assertEquals(level, game.level);
            assertEquals(SIZES[level - 1][0], game.mapWidth);
            assertEquals(SIZES[level - 1][1], game.mapHeight);
            phone.frames(10);
            int[] start = game.checkpointTiles[level - 1][0];
            assertEquals("level " + level, start[0] * 16, game.playerX);
            assertEquals("level " + level + " stands on its floor", start[1] * 16, game.playerY);
            assertEquals(0, game.playerMoveState);
        }
        // the last level's door ends the game as the boss's fall does
        phone.warp(79, 22);
        Phone.waitFor("the victory", () -> game.subState == 101, 5000);
        assertEquals(5, game.level);
    }
}
