/*
 * From the menu, entry 1 with no save must show the no-save effect text and start level 1. Mission
 * 0 is then paid, the score set to 120 and level 1 left, so level 2's start saves. The score is
 * then raised to 999, and the game is quit through the pause menu's fourth entry with mission 0
 * cleared. Continue must then bring back level 2, score 120, mission 0 paid and the first
 * checkpoint row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: each level start saves; continue reads it back, or starts level 1 with no save. */
public class SaveTest {
    @Test
    public void continueWithoutASaveStartsLevelOneAndLaterReadsTheSaveOfTheLevelStart() {
        final Phone phone = Phone.toMenu();
        final AdventureCanvas game = phone.game;
        phone.press(Phone.RIGHT);
        phone.press(Phone.SELECT);
        boolean noSave = false;
        for (int i = 0; i < game.effectText.length; i++) {
            noSave |= game.effectActive[i] && "没有存档".equals(game.effectText[i]);
        }
        assertTrue("没有存档 shows", noSave);
        Phone.waitFor("level 1", () -> game.gameState == 1 && game.subState == 0, 20000);
        assertEquals(1, game.level);

        // a paid exit: level 2's start saves the level, the score and the paid levels
        game.missions[0] = true;
        game.score = 120;
        phone.warp(105, 82);
        game.keyPressed(Phone.RIGHT);
        Phone.waitFor("level 2", () -> phone.plays(2), 20000);
        game.keyReleased(Phone.RIGHT);
        game.score = 999;

        phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> game.gameState == 0 && game.subState == 0, 10000);
        game.missions[0] = false;
        // The menu selection is still on entry 1 from the first continue, so select alone opens
        // continue again.
        phone.press(Phone.SELECT);
        Phone.waitFor("the saved level", () -> game.gameState == 1 && game.subState == 0, 20000);
        assertEquals(2, game.level);
        assertEquals("the score at the level's start", 120, game.score);
        assertTrue("the paid level", game.missions[0]);
        assertEquals(game.checkpointTiles[1][0][1] * 16, game.playerY);
    }
}
