/*
 * Walks into level 1's exit with no mission paid, which must open dialog type 0 with the pass
 * title. The left soft key sends, and the dialog must come back in state 0 with the failure title.
 * The right soft key then cancels, and the player must stand on level 1's current checkpoint tile,
 * still unpaid.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: the exit of an unpaid level asks for the pass SMS, which fails; cancel goes back. */
public class LevelExitTest {
    @Test
    public void theDoorOpensThePassDialogAndCancelReturnsToTheCheckpoint() {
        final Phone phone = Phone.newGame();
        final AdventureCanvas game = phone.game;
        phone.warp(105, 82);
        game.keyPressed(Phone.RIGHT);
        Phone.waitFor("the pass dialog", () -> game.dialogActive, 5000);
        game.keyReleased(Phone.RIGHT);
        assertEquals("过关短信", game.dialogTitle);
        assertEquals(0, game.dialogType);

        phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the dialog again after the failed send",
                () -> game.dialogState == 0 && "发送失败".equals(game.dialogTitle), 8000);
        assertEquals(1, game.level);

        phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the way back", () -> !game.dialogActive, 10000);
        int[] checkpoint = game.checkpointTiles[0][game.checkpointIndex];
        assertEquals(checkpoint[0] * 16, game.playerX);
        assertEquals(checkpoint[1] * 16, game.playerY);
        assertEquals("still unpaid", false, game.missions[0]);
        assertEquals(1, game.level);
    }
}
