import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator inside the test's JVM, as the phone would,
 * presses keys on the canvas it shows and waits for the game loop to act on them.
 */
public final class Phone {
    public static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = 53, JUMP = 35, STAR = 42;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5;

    public final AdventureCanvas game;

    private Phone(AdventureCanvas game) {
        this.game = game;
    }

    /** Starts the MIDlet and waits until it shows its canvas. */
    public static Phone start() {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Normal" });
        waitFor("the canvas", () -> Normal.instance != null
                && Display.getDisplay(Normal.instance).getCurrent() instanceof AdventureCanvas, 10000);
        return new Phone((AdventureCanvas) Display.getDisplay(Normal.instance).getCurrent());
    }

    /** Starts the MIDlet, skips the story's pages with the right soft key and waits for the menu. */
    public static Phone toMenu() {
        final Phone phone = start();
        Phone.waitFor("the main menu", () -> {
            if (phone.game.gameState == 0 && phone.game.subState == 0 && !phone.game.effectsEnabled) {
                return true;
            }
            if (phone.game.messageActive) {
                phone.press(RIGHT_SOFT);
            }
            return false;
        }, 30000);
        return phone;
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses a key for two turns of the game loop, then releases it for two. */
    public void press(int keyCode) {
        game.keyPressed(keyCode);
        frames(2);
        game.keyReleased(keyCode);
        frames(2);
    }

    /** Holds a key down for the given number of frames. */
    public void hold(int keyCode, int frames) {
        game.keyPressed(keyCode);
        frames(frames);
        game.keyReleased(keyCode);
        frames(1);
    }

    /** Starts a new game from the main menu and waits until level 1 is played. */
    public static Phone newGame() {
        final Phone phone = toMenu();
        phone.press(SELECT);
        Phone.waitFor("level 1", () -> phone.game.gameState == 1 && phone.game.subState == 0, 20000);
        return phone;
    }

    /** Per level 1-4: a floor tile just before the exit, and the way to walk. */
    static final int[][] EXITS = { { 105, 82, RIGHT }, { 3, 26, LEFT }, { 44, 82, RIGHT }, { 4, 6, LEFT } };

    /** From the current level, walks out of its exit and waits for the next level's play. */
    public void exitLevel() {
        final int next = game.level + 1;
        int[] exit = EXITS[game.level - 1];
        warp(exit[0], exit[1]);
        game.keyPressed(exit[2]);
        waitFor("level " + next, () -> plays(next), 20000);
        game.keyReleased(exit[2]);
    }

    /** True once the level is loaded (its map too) and played. */
    public boolean plays(int level) {
        return game.level == level && game.mapIndex == level && game.loadingState == 0 && game.gameState == 1
                && game.subState == 0;
    }

    /** Test set-up: a new game with every level paid through the game's own missions, up to a level. */
    public static Phone paidTo(int level) {
        Phone phone = newGame();
        for (int i = 0; i < phone.game.missions.length; i++) {
            phone.game.missions[i] = true;
        }
        while (phone.game.level < level) {
            phone.exitLevel();
        }
        return phone;
    }

    /** Test set-up: stands the player on the floor at a tile, the camera on it, facing right. */
    public void warp(int tileX, int tileY) {
        warpTo(tileX * 16 + 8, tileY);
    }

    /** Test set-up: as warp, at a pixel column. */
    public void warpTo(int x, int tileY) {
        game.playerMoveState = 0;
        game.facingDirection = 0;
        game.playerX = (short) x;
        game.playerY = (short) (tileY * 16);
        game.mapX = AdventureCanvas.screenWidth / 3 - game.playerX;
        game.mapY = AdventureCanvas.screenHeight * 2 / 3 - game.playerY;
        frames(3);
    }

    /** Test set-up: stands the player 48 px beside an enemy on its ledge, facing it. */
    public void faceEnemy(int enemy, int tileY, int ledgeLeft) {
        int x = game.enemyX[enemy];
        if (x - 48 - 8 >= ledgeLeft) {
            warpTo(x - 48, tileY);
        } else {
            warpTo(x + 48, tileY);
            game.facingDirection = 1;
        }
        frames(1);
    }

    /** Waits for n turns of the game loop, however long they take. */
    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            final long turn = game.StartTime;
            waitFor("a frame", () -> game.StartTime != turn, 5000);
        }
    }
}
