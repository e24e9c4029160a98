/*
 * Presses the right soft key 21 times on the menu and checks that canContinue is off. It then
 * starts level 1 and walks out of its exit, and level 2 must load with no dialog while mission 0
 * stays unpaid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 17: the right soft key pressed more than 20 times in the menu turns the SMS prompts off. */
public class HiddenSwitchTest {
    @Test
    public void theSwitchLetsLevelOnesExitLoadLevelTwoWithNoDialog() {
        final Phone phone = Phone.toMenu();
        final AdventureCanvas game = phone.game;
        for (int i = 0; i < 21; i++) {
            phone.press(Phone.RIGHT_SOFT);
        }
        assertFalse(game.canContinue);
        phone.press(Phone.SELECT);
        Phone.waitFor("level 1", () -> game.gameState == 1 && game.subState == 0, 20000);
        phone.warp(105, 82);
        game.keyPressed(Phone.RIGHT);
        Phone.waitFor("level 2", () -> {
            // This is asserted on every poll, so a dialog seen at any moment of the load fails the
            // test.
            assertFalse("no pass dialog", game.dialogActive);
            return phone.plays(2);
        }, 20000);
        game.keyReleased(Phone.RIGHT);
        assertEquals("unpaid all the same", false, game.missions[0]);
    }
}
