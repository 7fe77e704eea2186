import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class CombatTest {
    private static final int FIRE = 53;
    private static final int RIGHT = 54;
    private static final int FULL = 15 << 14;

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int[] attrs(Object actor) throws Exception {
        return (int[]) field(actor, "attrs");
    }

    /** Puts the actor at pixel (x, y). */
    private static void place(Object actor, int x, int y) throws Exception {
        Object sprite = field(actor, "sprite");
        Method m = sprite.getClass().getDeclaredMethod("setPosition", int.class, int.class);
        m.setAccessible(true);
        m.invoke(sprite, x, y);
    }

    private static Object object(int i) throws Exception {
        return ((Object[]) GameRunner.get("GameCanvas", "enemies"))[i];
    }

    private static Object player() throws Exception {
        return GameRunner.get("GameCanvas", "player");
    }

    @Test
    public void theEnemyHurtsAndKillsThePlayerFireBeatsItAndAPickUpHeals() throws Exception {
        GameRunner.toMainMenu();
        GameRunner.newGame();
        // The enemy comes from the right along the player's row and hits it.
        GameRunner.hold(RIGHT, 2000);
        GameRunner.waitFor(() -> attrs(player())[13] < FULL, 10000);
        assertEquals(FULL - (2 << 14), attrs(player())[13]);

        // Its next hit takes the last health: the player dies, then stands again at the start.
        attrs(player())[13] = 1 << 14;
        GameRunner.waitFor(() -> GameRunner.getInt("Actor", "playerState") == 6, 3000);
        assertEquals(0, attrs(player())[13]);
        GameRunner.waitFor(() -> GameRunner.getInt("Actor", "playerState") == 0, 3000);
        assertEquals(40, GameRunner.playerX());
        assertEquals(FULL, attrs(player())[13]);

        // It comes again; three hits of fire beat it.
        Object enemy = object(0);
        GameRunner.press(RIGHT);
        GameRunner.waitFor(() -> attrs(player())[13] < FULL, 10000);
        for (int hit = 0; hit < 3; hit++) {
            GameRunner.press(FIRE);
            GameRunner.waitFor(() -> GameRunner.getInt("Actor", "playerState") != 11, 2000);
        }
        assertEquals(0, attrs(enemy)[6]);
        assertEquals(3, GameRunner.getInt("GameCanvas", "comboCount"));

        // The pick-up gives 5 health, once.
        attrs(player())[13] = 4 << 14;
        place(player(), 160, 240);
        GameRunner.waitFor(() -> attrs(object(1))[6] == 0, 2000);
        Thread.sleep(200);
        assertEquals(9 << 14, attrs(player())[13]);
    }
}
