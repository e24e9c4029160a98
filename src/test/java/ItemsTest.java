/*
 * Three tests run in name order on one shared level 1 game. Walking right from tile 8,29 must pick
 * up one of each of the three items. Star then cycles the selection, skipping items at zero. A
 * thrown arrow is then checked against an enemy's hit points. Each test counts from the selection
 * and counts the previous test left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 8: picking up, choosing and throwing the items. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {
    static Phone phone;
    static AdventureCanvas game;

    @BeforeClass
    public static void start() {
        phone = Phone.newGame();
        game = phone.game;
    }

    @Test
    public void a_walkingOverAPickupRaisesItsCount() {
        int[] before = { game.itemCounts[0][0], game.itemCounts[1][0], game.itemCounts[2][0] };
        phone.warp(8, 29);
        phone.hold(Phone.RIGHT, 12);
        for (int i = 0; i < 3; i++) {
            assertEquals(before[i] + 1, game.itemCounts[i][0]);
        }
        // Tile 10,28 must hold -128 after the walk, the value left once its pickup is taken.
        assertEquals("a pickup is taken once", -128, game.tileType[10][28]);
    }

    @Test
    public void b_starSkipsItemsAtZero() {
        phone.press(Phone.STAR);
        assertEquals("the axe", 0, game.itemIndex);
        phone.press(Phone.STAR);
        assertEquals("the bottle", 1, game.itemIndex);
        int bottles = game.itemCounts[1][0];
        // Throws every bottle, waiting 3 frames after each press so it is handled as its own
        // throw; at zero the selection drops to -1, the fist.
        for (int i = 0; i < bottles; i++) {
            phone.press(Phone.FIRE);
            phone.frames(3);
        }
        assertEquals("each throw uses one", 0, game.itemCounts[1][0]);
        assertEquals("the empty item is put away", -1, game.itemIndex);
        phone.press(Phone.STAR);
        assertEquals(0, game.itemIndex);
        phone.press(Phone.STAR);
        assertEquals("the bottle at 0 is skipped", 2, game.itemIndex);
        phone.press(Phone.STAR);
        assertEquals("back to the fist", -1, game.itemIndex);
    }

    @Test
    public void c_aThrownArrowLowersItsCountAndHurtsAnEnemy() {
        phone.press(Phone.STAR);
        phone.press(Phone.STAR);
        assertEquals(2, game.itemIndex);
        int arrows = game.itemCounts[2][0];
        phone.warp(24, 39);
        final int enemy = 0;
        phone.faceEnemy(enemy, 39, 7 * 16);
        final int hp = game.enemyHP[enemy];
        phone.press(Phone.FIRE);
        Phone.waitFor("the arrow's hit", () -> game.enemyHP[enemy] < hp, 3000);
        assertEquals(arrows - 1, game.itemCounts[2][0]);
        // The message gives 30 plus attackPower, so the expected loss of 50 holds only while
        // attackPower is 20.
        assertEquals("30 and the attack power", hp - 50, game.enemyHP[enemy]);
        assertTrue(game.enemyActive[enemy]);
    }
}
