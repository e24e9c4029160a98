import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10 on level 2: the box pushed off its ledge falls seven rows onto the button, which fires the door. */
public class LevelTwoTest {
    @Test
    public void thePushedBoxFallsAtFullSpeedOntoTheButton() {
        final Phone phone = Phone.paidTo(2);
        final AdventureCanvas game = phone.game;
        final PlatformSprite box = game.findMapObject(16, 19);
        final PlatformSprite door = game.findMapObject(26, 25);
        assertEquals(0, door.state);
        phone.warp(14, 20);
        game.keyPressed(Phone.RIGHT);
        Phone.waitFor("the box's fall onto the button", () -> box.posY == 26 * 16, 10000);
        game.keyReleased(Phone.RIGHT);
        assertEquals("the fall kept its top speed to the end", 140, box.velocity);
        Phone.waitFor("the button firing the door", () -> door.state == 1, 3000);
    }
}
