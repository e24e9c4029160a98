import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 16: exit from the main menu ends the game loop and the MIDlet. */
public class MenuExitTest {
    @Test
    public void exitEndsTheGameLoopAndTheMidlet() {
        Phone phone = Phone.toMenu();
        phone.press(Phone.LEFT);
        phone.game.keyPressed(Phone.SELECT);
        Phone.waitFor("the MIDlet to end", () -> Normal.instance == null, 5000);
        assertFalse(AdventureCanvas.running);
        assertNull(Normal.instance);
    }
}
