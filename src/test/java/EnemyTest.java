/*
 * Three tests run in name order on one shared level 1 game, so each one starts from the state the
 * one before left. The first waits for enemy 0 to take hearts. The second punches it once and
 * checks damage, hurt phase 3, its turn and the knockback. The third punches until it dies, then
 * checks the score and its removal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 9 on level 1: enemies attack, are hurt and knocked back by punches, and die. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {
    static Phone phone;
    static AdventureCanvas game;
    static final int ENEMY = 0;

    @BeforeClass
    public static void start() {
        phone = Phone.newGame();
        game = phone.game;
        phone.warp(24, 39);
    }

    @Test
    public void a_anEnemyBesideThePlayerAttacks() {
        final int lives = game.lives;
        Phone.waitFor("an attack", () -> {
            phone.faceEnemy(ENEMY, 39, 7 * 16);
            // The player is moved with the enemy on each poll and stands 16 px away on the side it
            // faces, left of the enemy when facing 0, so it stays in reach.
            phone.warpTo(game.enemyX[ENEMY] + (game.facingDirection == 0 ? -16 : 16), 39);
            return game.lives < lives;
        }, 10000);
        int power = game.npcTable[game.enemyTypes[ENEMY]][1];
        // Several blows may land between polls, so the lost hearts only need to be a whole
        // multiple of the type's power in column 1 of npcTable.
        assertEquals(0, (lives - game.lives) % power);
    }

    @Test
    public void b_aPunchHurtsTheEnemyAndKnocksItBack() {
        phone.faceEnemy(ENEMY, 39, 7 * 16);
        // This closes the 48 px gap left by faceEnemy to 20 px before the punch.
        game.playerX += game.facingDirection == 0 ? 28 : -28;
        final int hp = game.enemyHP[ENEMY];
        final int[] before = { game.enemyX[ENEMY] };
        final boolean fromLeft = game.facingDirection == 0;
        game.keyPressed(Phone.FIRE);
        Phone.waitFor("the punch", () -> {
            int x = game.enemyX[ENEMY];
            if (game.enemyHP[ENEMY] < hp) {
                return true;
            }
            // Keeps the last x seen before the hit, so the knockback is measured from where the
            // enemy stood when it was struck.
            before[0] = x;
            return false;
        }, 3000);
        game.keyReleased(Phone.FIRE);
        assertEquals("the attack power", hp - game.attackPower, game.enemyHP[ENEMY]);
        assertEquals("hurt", 3, game.enemyAttackPhase[ENEMY]);
        assertEquals("turned to the player", fromLeft ? 1 : 0, game.enemyFacing[ENEMY]);
        assertTrue("pushed away", fromLeft ? game.enemyX[ENEMY] > before[0] : game.enemyX[ENEMY] < before[0]);
    }

    @Test
    public void c_killingTheEnemyRaisesTheScore() {
        final int score = game.score;
        // The reward is half of column 0 of the enemy type's npcTable row.
        final int reward = game.npcTable[game.enemyTypes[ENEMY]][0] / 2;
        Phone.waitFor("the kill", () -> {
            if (game.enemyDying[ENEMY]) {
                return true;
            }
            phone.faceEnemy(ENEMY, 39, 7 * 16);
            game.playerX += game.facingDirection == 0 ? 28 : -28;
            phone.press(Phone.FIRE);
            return false;
        }, 20000);
        assertEquals(score + reward, game.score);
        phone.frames(10);
        assertFalse("gone", game.enemyActive[ENEMY]);
    }
}
