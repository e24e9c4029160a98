/*
 * Starts a new game and checks level 1's map width, its loaded animations and sheets, the player
 * at rest on row 29 for ten frames, and the MIDI player started. The player then walks left, runs
 * right past x 32 and jumps with right held. The checks are jump state 2, the rise, the landing on
 * row 29 beyond tile 6, and a negative camera offset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 6: a new game loads level 1; the player walks, jumps and lands, the camera follows. */
public class PlayTest {
    @Test
    public void newGameLoadsLevelOneAndThePlayerWalksJumpsAndLands() {
        Phone phone = Phone.newGame();
        AdventureCanvas game = phone.game;
        assertEquals(1, game.level);
        assertEquals(112, game.mapWidth);
        assertNotNull("the player's animations are loaded", game.playerActors);
        assertNotNull("the level's sheets are loaded", game.sprites[55]);
        assertEquals("standing on the floor at the first checkpoint", 29 * 16, game.playerY);
        phone.frames(10);
        assertEquals("no fall", 29 * 16, game.playerY);
        assertEquals(0, game.playerMoveState);
        assertEquals("music plays with the sound on", Player.STARTED, game.midiPlayer.getState());

        int x = game.playerX;
        phone.hold(Phone.LEFT, 3);
        assertTrue("walks left", game.playerX < x);
        assertEquals("faces left", 1, game.facingDirection);

        // a running jump over the pit beside the start
        final AdventureCanvas running = game;
        game.keyPressed(Phone.RIGHT);
        // x 32, two tiles in, is taken as the pit's edge, where the jump starts.
        Phone.waitFor("a run to the pit's edge", () -> running.playerX >= 32, 2000);
        game.keyPressed(Phone.JUMP);
        phone.frames(4);
        game.keyReleased(Phone.JUMP);
        assertEquals(2, game.playerMoveState);
        // Four frames into the jump, the player must be more than one tile above the floor at 464
        // px, row 29 times 16.
        assertTrue("rises", game.playerY < 29 * 16 - 16);
        phone.frames(20);
        game.keyReleased(Phone.RIGHT);
        phone.frames(6);
        assertEquals("lands", 0, game.playerMoveState);
        assertEquals(29 * 16, game.playerY);
        assertTrue("beyond the pit", game.playerX > 6 * 16);
        assertTrue("the camera follows", game.mapX < 0);
    }
}
