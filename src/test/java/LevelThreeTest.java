import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 3: a type-2 enemy's blow lands. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelThreeTest {
    static Phone phone;
    static AdventureCanvas game;

    @BeforeClass
    public static void start() {
        phone = Phone.paidTo(3);
        game = phone.game;
    }

    @Test
    public void a_aTypeTwoEnemyInReachCostsHearts() {
        final int enemy = 6;
        // set-up: initLevel draws type 2 or 3 at random
        game.enemyTypes[enemy] = 2;
        final int lives = game.lives;
        Phone.waitFor("a blow", () -> {
            phone.faceEnemy(enemy, 71, 8 * 16);
            return game.lives < lives;
        }, 10000);
    }
}
