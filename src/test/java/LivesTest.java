/*
 * Gives the player two lives and walks right from the start into a fall. The player must then
 * stand on level 1's current checkpoint on row 29 with full hearts. A second fall with one life
 * left opens the revival dialog, and its send must fail back to state 0 with no life added. Cancel
 * then shows state 4, then the failure screen 100, and fire leads to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Jobs 11 and 12: a fall off the map costs a life; with none left the revival SMS never pays. */
public class LivesTest {
    @Test
    public void aFallCostsALifeThenTheRevivalDialogFailsAndCancelEndsTheGame() {
        final Phone phone = Phone.newGame();
        final AdventureCanvas game = phone.game;
        game.lifeCount = 2;
        game.keyPressed(Phone.RIGHT);
        // Holding right from the start leads into the pit beside it, and the lost life is read off
        // lifeCount.
        Phone.waitFor("the fall", () -> game.lifeCount == 1, 10000);
        game.keyReleased(Phone.RIGHT);
        phone.frames(3);
        assertEquals("back at the last checkpoint", game.checkpointTiles[0][game.checkpointIndex][0] * 16,
                game.playerX);
        assertEquals(29 * 16, game.playerY);
        assertEquals(0, game.playerMoveState);
        assertEquals("hearts refilled", game.maxLives, game.lives);

        game.keyPressed(Phone.RIGHT);
        Phone.waitFor("the revival dialog", () -> game.dialogActive, 10000);
        game.keyReleased(Phone.RIGHT);
        assertEquals("复活短信", game.dialogTitle);
        assertEquals(0, game.lifeCount);

        phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the failed send", () -> game.dialogState == 3, 5000);
        assertEquals("发送失败", game.dialogTitle);
        Phone.waitFor("the dialog again", () -> game.dialogState == 0, 5000);
        assertEquals("never paid", 0, game.lifeCount);

        phone.press(Phone.RIGHT_SOFT);
        assertEquals("用户取消 shows", 4, game.dialogState);
        Phone.waitFor("the failure screen", () -> game.subState == 100, 10000);
        assertFalse(game.dialogActive);
        phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> game.gameState == 0, 10000);
    }
}
