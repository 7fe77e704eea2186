import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class CombatTest {
    private static final int FIRE = 53;
    private static final int RIGHT = 54;
    /**
     * Health uses the same 14-bit fixed point as positions, so 15 << 14 is 15 whole points
     * (245760).
     */
    private static final int FULL = 15 << 14;

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones.
     */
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

    private static int sortKey(Object actor) throws Exception {
        return (Integer) GameRunner.call("computeSortKey", new Class<?>[] {GameRunner.game("Actor"), int.class}, actor, 0);
    }

    @Test
    public void theEnemyHurtsAndKillsThePlayerFireBeatsItAndAPickUpHeals() throws Exception {
        GameRunner.toMainMenu();
        GameRunner.newGame();
        // Standing a row below the enemy, the player sorts after it (drawn over it); above, before.
        Object sprite = field(object(0), "sprite");
        // Sprite coordinates are fixed point; shifting right by 14 gives whole pixels, e.g.
        // 3276800 >> 14 = 200.
        int x = (Integer) field(sprite, "x") >> 14;
        int y = (Integer) field(sprite, "y") >> 14;
        place(player(), x - 20, y + 1);
        assertTrue(sortKey(player()) > sortKey(object(0)));
        place(player(), x + 20, y - 1);
        assertTrue(sortKey(player()) < sortKey(object(0)));
        // The player goes back to the start position (40, 200) before the enemy comes.
        place(player(), 40, 200);
        // The enemy comes from the right along the player's row and hits it.
        GameRunner.hold(RIGHT, 2000);
        GameRunner.waitFor(() -> attrs(player())[13] < FULL, 10000);
        // One hit takes exactly 2 points: 15 - 2 = 13, or 212992 in fixed point.
        assertEquals(FULL - (2 << 14), attrs(player())[13]);

        // Its next hit takes the last health: the player dies, then stands again at the start.
        attrs(player())[13] = 1 << 14;
        // Health is at 1 point, so the next 2-point hit would go below zero; the check below shows
        // it stops at 0.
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
            // Each press waits until playerState leaves 11, so the three presses count as three
            // separate hits.
            GameRunner.waitFor(() -> GameRunner.getInt("Actor", "playerState") != 11, 2000);
        }
        assertEquals(0, attrs(enemy)[6]);
        // All three hits land inside the combo window, so the count reaches 3.
        assertEquals(3, GameRunner.getInt("GameCanvas", "comboCount"));

        // The pick-up gives 5 health, once.
        attrs(player())[13] = 4 << 14;
        place(player(), 160, 240);
        GameRunner.waitFor(() -> attrs(object(1))[6] == 0, 2000);
        // The extra wait would show a second pick-up: 4 + 5 must give 9, not 14.
        Thread.sleep(200);
        assertEquals(9 << 14, attrs(player())[13]);
        // With no hit for 1.5 s, the combo fades out and ends.
        GameRunner.waitFor(() -> GameRunner.getInt("GameCanvas", "comboCount") == 0, 4000);

        // From near the map's left edge, the search window still spans 22 columns: a path to
        // column 15 is found.
        Class<?>[] ints = {int.class, int.class, int.class, int.class, int.class};
        // The path runs from pixel (40, 200) to the centre of column 15 with 16 px tiles: 15 * 16
        // + 8 = 248.
        int slot = (Integer) GameRunner.call("requestPath", ints, 40, 200, 4112, 15 * 16 + 8, 200);
        // A negative slot means no path was found.
        assertTrue(slot >= 0);
        // The game starts only once per run, so the slot is handed back rather than left to later
        // tests.
        GameRunner.call("releasePath", new Class<?>[] {int.class}, slot);
    }
}
