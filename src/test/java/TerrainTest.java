/*
 * Drives one shared game through Phone: each test warps the player to a tile, presses or releases
 * keys or runs frames, then checks fields of the game and its map objects. The game is built once
 * for the whole class, so anything a test changes, such as a door's state or the lives, carries
 * into later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 7 and 10 on level 1: the rope, the box, the button, the lever and a hazard. */
public class TerrainTest {
    static Phone phone;
    static AdventureCanvas game;

    @BeforeClass
    public static void start() {
        phone = Phone.newGame();
        game = phone.game;
    }

    @Test
    public void upClimbsTheRope() {
        phone.warp(42, 29);
        game.keyPressed(Phone.UP);
        phone.frames(12);
        game.keyReleased(Phone.UP);
        assertEquals("on the rope", 5, game.playerMoveState);
        // Positions are in pixels at 16 per tile, so this holds only if the player rose above the
        // start tile's row.
        assertTrue("climbed", game.playerY < 29 * 16 - 24);
    }

    @Test
    public void thePushedBoxFallsOntoTheButtonWhichOpensTheDoor() {
        final PlatformSprite box = game.findMapObject(55, 28);
        final PlatformSprite door = game.findMapObject(59, 9);
        assertEquals(0, door.state);
        phone.warp(54, 29);
        game.keyPressed(Phone.RIGHT);
        Phone.waitFor("the push", () -> game.playerMoveState == 7 && box.posX > 55 * 16, 5000);
        Phone.waitFor("the box's fall onto the button", () -> box.posY == 33 * 16, 10000);
        // The key is held until the box lands on the button, so the push keeps going until then.
        game.keyReleased(Phone.RIGHT);
        assertEquals("the button fired the door", 1, door.state);
    }

    @Test
    public void theLeverRaisesTheRockDoor() {
        final PlatformSprite lever = game.findMapObject(64, 7);
        PlatformSprite rockDoor = game.findMapObject(71, 27);
        assertEquals(0, rockDoor.state);
        phone.warp(61, 8);
        game.keyPressed(Phone.RIGHT);
        Phone.waitFor("the lever", () -> lever.state == 2, 5000);
        game.keyReleased(Phone.RIGHT);
        assertEquals(1, rockDoor.state);
        phone.warp(68, 28);
        phone.frames(8);
        assertTrue("the rock door rises once seen", rockDoor.offset[3] < -4);
    }

    @Test
    public void theFallingRockCostsHearts() {
        final int lives = game.lives;
        phone.warp(43, 82);
        Phone.waitFor("the rock's fall", () -> game.lives < lives, 8000);
        // Any loss must be a multiple of ten: from 30 to 20 gives 10 % 10 = 0.
        assertEquals("ten hearts' worth a touch", 0, (lives - game.lives) % 10);
    }
}
