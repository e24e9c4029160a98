/*
 * The tests share one game at the main menu, and each must hand it back on entry 0 in sub-state 0,
 * since later tests count their key presses from there. Methods run in name order, so the a_ test
 * sees the fresh menu first. open moves right to an entry, selects it and checks the screen's
 * sub-state. back leaves with the right soft key and moves left the same count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1-5: the start, the main menu, help, about and the sound settings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static Phone phone;
    static AdventureCanvas game;

    @BeforeClass
    public static void start() {
        phone = Phone.toMenu();
        game = phone.game;
    }

    @Test
    public void a_startShowsTheMainMenuAfterTheStory() {
        assertEquals(0, game.gameState);
        assertEquals(0, game.subState);
        assertTrue("the menu's pictures are loaded", game.sprites[9] != null && game.sprites[7] != null);
        assertTrue("skipping the story leaves the SMS prompts on", game.canContinue);
    }

    @Test
    public void leftAndRightChooseAmongSixEntriesAndWrap() {
        assertEquals(0, game.mainMenuSelection);
        // Left from entry 0 wraps to 5, so the menu holds six entries numbered 0 to 5.
        phone.press(Phone.LEFT);
        assertEquals(5, game.mainMenuSelection);
        phone.press(Phone.RIGHT);
        assertEquals(0, game.mainMenuSelection);
        for (int i = 1; i <= 5; i++) {
            phone.press(Phone.RIGHT);
            assertEquals(i, game.mainMenuSelection);
        }
        phone.press(Phone.RIGHT);
        assertEquals(0, game.mainMenuSelection);
        // select opens the chosen entry: about is the fourth
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.SELECT);
        assertEquals(4, game.subState);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.subState);
        // Three presses of left bring the selection from 3 back to 0 for the next test.
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.LEFT);
        }
    }

    @Test
    public void helpScrollsWithinItsTextAndReturns() {
        open(2, 3);
        phone.press(Phone.UP);
        assertEquals("no scrolling above the top", 0, game.textScroll);
        int last = -1;
        // Down is pressed until textScroll stops changing, which finds the last scroll position.
        while (game.textScroll != last) {
            last = game.textScroll;
            phone.press(Phone.DOWN);
        }
        assertTrue("the help text scrolls", last > 0);
        phone.press(Phone.UP);
        assertEquals(last - 1, game.textScroll);
        back(2);
    }

    @Test
    public void aboutShowsThePublisherTextAndReturns() {
        open(3, 4);
        phone.press(Phone.DOWN);
        assertEquals("the short text has nothing to scroll", 0, game.textScroll);
        back(3);
    }

    @Test
    public void soundRowsToggleTheMusicAndSetItsVolume() {
        // Entry 4 opens the sound screen, sub-state 5, on its first row, where the left soft key
        // and the arrows toggle soundEnabled.
        open(4, 5);
        assertTrue(game.soundEnabled);
        phone.press(Phone.LEFT_SOFT);
        assertFalse(game.soundEnabled);
        phone.press(Phone.RIGHT);
        assertTrue(game.soundEnabled);
        phone.press(Phone.DOWN);
        assertEquals(1, game.volumeSliderPos);
        assertNotNull("the volume is set through the MIDI player's VolumeControl", game.midiPlayer);
        phone.press(Phone.RIGHT);
        // One press of right adds 10 to reach 60. Five more would reach 110 but stop at 98, and
        // eleven presses of left, 110 down, stop at 1.
        assertEquals(60, game.musicVolume);
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals("the volume stops below 99", 98, game.musicVolume);
        for (int i = 0; i < 11; i++) {
            phone.press(Phone.LEFT);
        }
        assertEquals("the volume stops above 0", 1, game.musicVolume);
        phone.press(Phone.UP);
        phone.press(Phone.LEFT);
        assertFalse("the first row again toggles the sound", game.soundEnabled);
        // The second press of left turns the sound back on, so later tests find soundEnabled true.
        phone.press(Phone.LEFT);
        back(4);
    }

    @Test
    public void theVolumeStillChangesWhenTheMusicCouldNotStart() {
        Player player = game.midiPlayer;
        // set-up: the device could not create the MIDI player
        game.midiPlayer = null;
        try {
            open(4, 5);
            phone.press(Phone.DOWN);
            int volume = game.musicVolume;
            phone.press(Phone.RIGHT);
            // The same step of 10 is expected as with a player present.
            assertEquals(volume + 10, game.musicVolume);
            phone.press(Phone.UP);
            back(4);
        } finally {
            game.midiPlayer = player;
        }
    }

    /**
     * Expects the selection on entry 0 when called.
     */
    private static void open(int entry, int screen) {
        for (int i = 0; i < entry; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.SELECT);
        assertEquals(screen, game.subState);
    }

    private static void back(int entry) {
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.subState);
        for (int i = 0; i < entry; i++) {
            phone.press(Phone.LEFT);
        }
        assertEquals(0, game.mainMenuSelection);
    }
}
