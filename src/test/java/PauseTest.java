/*
 * Opens the pause menu with the left soft key during play, and fire must resume. Down then the
 * left soft key opens help (5), and one more down opens sound (6); the right soft key leaves each
 * back to sub-state 1. Showing another Form must pause the game, and pauseApp then startApp must
 * keep the canvas shown and paused. Up then selects menuIndex 3, whose fire returns to the main
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 15: the pause menu's entries, and the phone hiding or pausing the game. */
public class PauseTest {
    @Test
    public void thePauseMenuLeadsBackToPlayHelpSoundAndTheMainMenu() {
        final Phone phone = Phone.newGame();
        final AdventureCanvas game = phone.game;
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, game.subState);
        phone.press(Phone.FIRE);
        assertEquals("back to the game", 0, game.subState);

        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT_SOFT);
        assertEquals("help", 5, game.subState);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("back to the pause menu", 1, game.subState);
        // Closing help keeps the selection on help, so one more down reaches sound.
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT_SOFT);
        assertEquals("sound", 6, game.subState);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, game.subState);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("the right soft key resumes", 0, game.subState);

        Display display = Display.getDisplay(Normal.instance);
        display.setCurrent(new Form("call"));
        Phone.waitFor("the pause on hiding", () -> game.subState == 1, 5000);
        display.setCurrent(game);
        phone.frames(3);
        Normal.instance.pauseApp();
        Normal.instance.startApp();
        phone.frames(3);
        assertSame("the same screen again", game, display.getCurrent());
        assertEquals(1, game.subState);

        phone.press(Phone.UP);
        assertEquals(3, game.menuIndex);
        phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> game.gameState == 0 && game.subState == 0, 10000);
    }
}
