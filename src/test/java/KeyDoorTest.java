/*
 * Finds which of six candidate tiles holds type 54, the key. Walking into door object 43,74
 * without it must leave the door in state 0. The player then walks right into the key's tile to
 * pick it up. Back at the door, it must reach state 1, hasKey must drop to 0, and level 4 must
 * load.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level 3: the key, placed at one of six tiles, is picked up and opens the door 103. */
public class KeyDoorTest {
    static final int[][] KEY_TILES = { { 2, 64 }, { 2, 73 }, { 2, 83 }, { 58, 86 }, { 69, 49 }, { 38, 55 } };

    @Test
    public void theKeyOpensTheDoorToTheExit() {
        final Phone phone = Phone.paidTo(3);
        final AdventureCanvas game = phone.game;
        int[] key = null;
        for (int i = 0; i < KEY_TILES.length; i++) {
            if (game.tileType[KEY_TILES[i][0]][KEY_TILES[i][1]] == 54) {
                key = KEY_TILES[i];
            }
        }
        assertEquals("one key tile holds the key", true, key != null);
        final PlatformSprite door = game.findMapObject(43, 74);

        phone.warp(40, 82);
        game.keyPressed(Phone.RIGHT);
        phone.frames(15);
        game.keyReleased(Phone.RIGHT);
        assertEquals("the door stays shut without the key", 0, door.state);
        assertEquals(3, game.level);

        // Starts one tile left of the key's column, standing on the row below its tile, so holding
        // right walks into it.
        phone.warpTo(key[0] * 16 - 16, key[1] + 1);
        game.keyPressed(Phone.RIGHT);
        Phone.waitFor("the key", () -> game.hasKey == 1, 3000);
        game.keyReleased(Phone.RIGHT);

        phone.warp(40, 82);
        game.keyPressed(Phone.RIGHT);
        Phone.waitFor("the door", () -> door.state == 1, 3000);
        assertEquals("the key is used up", 0, game.hasKey);
        Phone.waitFor("level 4", () -> phone.plays(4), 20000);
        game.keyReleased(Phone.RIGHT);
    }
}
