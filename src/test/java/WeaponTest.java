import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class WeaponTest {
    /**
     * 48 is Canvas.KEY_NUM0.
     */
    private static final int KEY0 = 48;
    private static final int FIRE = 53;
    private static final int RIGHT = 54;
    private static final int LEFT_SOFT = -6;
    /**
     * 15 << 14 = 245760, the bar's full value in the same shifted scale.
     */
    private static final int FULL = 15 << 14;

    private static int[] attrs(Object actor) throws Exception {
        Field f = actor.getClass().getDeclaredField("attrs");
        f.setAccessible(true);
        return (int[]) f.get(actor);
    }

    private static int[] player() throws Exception {
        return attrs(GameRunner.get("GameCanvas", "player"));
    }

    private static int playerState() throws Exception {
        return GameRunner.getInt("Actor", "playerState");
    }

    /** Sends key 0's press or release to the canvas. */
    private static void key0(String event) throws Exception {
        // press() is not used here, because the charge needs the key held through the 600 ms
        // sleep. keyPressed and keyReleased are called separately so the key stays down in
        // between.
        Method m = GameRunner.game("GameCanvas").getDeclaredMethod(event, int.class);
        m.setAccessible(true);
        m.invoke(GameRunner.current(), KEY0);
    }

    @Test
    public void theFirstLevelGivesAWeaponThatChargesWhileKey0IsHeldAndHitsWhenLetGo() throws Exception {
        GameRunner.toMainMenu();
        GameRunner.newGame();
        // No weapon yet: key 0 does nothing.
        GameRunner.press(KEY0);
        assertEquals(0, playerState());
        // Slot 14 holds the charge. It stays 0 because no weapon is held yet.
        assertEquals(0, player()[14]);

        // Walking right through the save point gives weapon 7 (slot 0); the pause menu lists
        // Equipment.
        GameRunner.hold(RIGHT, 2000);
        assertEquals(0, GameRunner.getInt("Actor", "currentIndicator"));
        GameRunner.press(LEFT_SOFT);
        GameRunner.waitFor(() -> GameRunner.atMenu(1), 5000);
        // Entry 46 in the pause menu's column 4 is Equipment.
        assertEquals(46, ((int[][]) GameRunner.get("GameCanvas", "menuItems"))[1][4]);
        GameRunner.press(FIRE);
        GameRunner.waitFor(() -> GameRunner.state() == 7, 5000);

        // The enemy comes into reach; holding key 0 charges the weapon over the energy bar.
        GameRunner.waitFor(() -> player()[13] < FULL, 10000);
        Object enemy = ((Object[]) GameRunner.get("GameCanvas", "enemies"))[0];
        int health = attrs(enemy)[9];
        key0("keyPressed");
        Thread.sleep(600);
        assertEquals(11, playerState());
        // The charge is bounded by slot 15, the energy value.
        assertTrue(player()[14] > 0 && player()[14] <= player()[15]);

        // Let go: the effect shows and hits the enemy, then lasts while the charge is spent.
        key0("keyReleased");
        // The hit takes exactly 1 from the enemy's slot 9. Player state 11 lasts until the charge
        // is spent.
        GameRunner.waitFor(() -> attrs(enemy)[9] == health - 1, 2000);
        assertEquals(11, playerState());
        GameRunner.waitFor(() -> playerState() == 0, 5000);
        assertEquals(0, player()[14]);
        // After the charge is spent, the energy stays below full.
        assertTrue(player()[15] < FULL);
    }
}
