/*
 * Two tests run in name order on one game paid through to level 3. The first forces enemy 6 to
 * type 2 and keeps facing it until a heart is lost. The second clears every enemy and leaves the
 * key only on tile 2,64. The player then climbs the rope west of tile 6,84 to its top, jumps left
 * onto the row 65 ledge, walks right to take the key and steps back onto the rope.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 3: a type-2 enemy's blow lands; the key on the west well's top ledge is taken alive. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelThreeTest {
    static Phone phone;
    static AdventureCanvas game;

    @BeforeClass
    public static void start() {
        phone = Phone.paidTo(3);
        game = phone.game;
    }

    @Test
    public void a_aTypeTwoEnemyInReachCostsHearts() {
        final int enemy = 6;
        // set-up: initLevel draws type 2 or 3 at random
        game.enemyTypes[enemy] = 2;
        final int lives = game.lives;
        Phone.waitFor("a blow", () -> {
            phone.faceEnemy(enemy, 71, 8 * 16);
            return game.lives < lives;
        }, 10000);
    }

    @Test
    public void b_theWellsTopKeyIsTakenFromTheRopeWithNoHeartLost() {
        // set-up: no enemy in the way, and the key, put on one of six tiles at random, on the top ledge
        for (int i = 0; i < game.enemyActive.length; i++) {
            game.enemyActive[i] = false;
        }
        for (int[] tile : KeyDoorTest.KEY_TILES) {
            // All six candidate tiles are emptied first, so the key sits only on the top ledge
            // whatever tile initLevel chose.
            game.tileType[tile[0]][tile[1]] = -1;
        }
        game.tileType[2][64] = 54;
        final int lives = game.lives;

        phone.warp(6, 84);
        game.keyPressed(Phone.LEFT);
        // Stops at x 72, the centre of tile column 4, where the rope is reached.
        Phone.waitFor("the rope", () -> game.playerX <= 4 * 16 + 8, 3000);
        game.keyReleased(Phone.LEFT);
        phone.frames(2);
        game.keyPressed(Phone.UP);
        // State 5 is the climb; any y up to 1041, one pixel below the row 65 floor at 1040, counts
        // as the rope's top.
        Phone.waitFor("the rope's top", () -> game.playerMoveState == 5 && game.playerY <= 65 * 16 + 1, 10000);
        game.keyReleased(Phone.UP);
        game.keyPressed(Phone.LEFT);
        game.keyPressed(Phone.JUMP);
        phone.frames(2);
        game.keyReleased(Phone.JUMP);
        Phone.waitFor("the ledge", () -> game.playerMoveState == 0 && game.playerY == 65 * 16, 3000);
        game.keyReleased(Phone.LEFT);

        game.keyPressed(Phone.RIGHT);
        Phone.waitFor("the key", () -> game.hasKey == 1, 3000);
        Phone.waitFor("the ledge's end", () -> game.playerX >= 56, 3000);
        game.keyReleased(Phone.RIGHT);
        phone.frames(2);
        game.keyPressed(Phone.UP);
        phone.frames(20);
        game.keyReleased(Phone.UP);
        assertEquals("back on the rope", 5, game.playerMoveState);
        assertEquals("no heart lost", lives, game.lives);
    }
}
