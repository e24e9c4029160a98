/*
 * Plays the end of level 5, taking the boss as the last entry of spawn list 4. The boss must first
 * rise more than 20 px above its ground and reach attack phase 5. Its hit points are then cut to
 * 10, and the player is placed beside it again and again to jump and punch until it is dying. The
 * win is sub-state 101 with the boss drawn past the screen's bottom or right edge, and fire must
 * then return to menu state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9 on level 5: the boss rises and flies; beaten, it falls off the screen: 胜利. */
public class BossTest {
    @Test
    public void theBeatenBossFallsAwayAndVictoryLeadsToTheMenu() {
        final Phone phone = Phone.paidTo(5);
        final AdventureCanvas game = phone.game;
        final int boss = game.npcSpawnTiles[4].length - 1;
        assertEquals("the last enemy is the boss", 4, game.enemyTypes[boss]);
        assertTrue(game.enemyIsBoss[boss]);
        final int ground = game.enemyY[boss];

        phone.warp(62, 22);
        Phone.waitFor("the boss's rise", () -> game.enemyY[boss] < ground - 20, 10000);
        Phone.waitFor("the flight", () -> game.enemyAttackPhase[boss] == 5, 10000);

        // set-up: the fight's last blow; the boss has taken all but ten of its hearts
        game.enemyHP[boss] = 10;
        Phone.waitFor("the last blow", () -> {
            if (game.enemyDying[boss]) {
                return true;
            }
            // The player is warped again each round because the flying boss keeps moving; the 20
            // frames let the blow land before the next check.
            phone.warpTo(game.enemyX[boss] - 12, 22);
            game.keyPressed(Phone.JUMP);
            phone.frames(3);
            game.keyPressed(Phone.FIRE);
            phone.frames(2);
            game.keyReleased(Phone.FIRE);
            game.keyReleased(Phone.JUMP);
            phone.frames(20);
            return false;
        }, 30000);
        Phone.waitFor("the victory", () -> game.subState == 101, 10000);
        assertTrue("fell off the screen", game.enemyY[boss] + game.mapY >= AdventureCanvas.screenHeight
                || game.enemyX[boss] + game.mapX >= AdventureCanvas.screenWidth);
        phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> game.gameState == 0, 10000);
    }
}
