/*
 * Checks that an Equipment upgrade costs money and is refused once the money runs out. The hidden
 * menu's refill entry is taken first, then a new game's pause menu opens menu 10. Each FIRE is
 * followed by a short sleep before the player's money and upgradeGrid[0][4] are read back. The
 * first purchase must match its cost in progress, and a second press must leave progress
 * unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class ShopTest {
    private static final int FIRE = 53;
    private static final int DOWN = 56;
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    private static int money() throws Exception {
        Object player = GameRunner.get("GameCanvas", "player");
        Field f = player.getClass().getDeclaredField("attrs");
        f.setAccessible(true);
        // Money sits in the bits above bit 14 of slot 15: for example, 3 << 14 | 100 yields 3.
        return ((int[]) f.get(player))[15] >> 14;
    }

    private static int progress() throws Exception {
        short[][] grid = (short[][]) GameRunner.get("GameCanvas", "upgradeGrid");
        return grid[0][4];
    }

    @Test
    public void anUpgradeIsPaidWithTheMoneyThenRefusedWhenItRunsOut() throws Exception {
        GameRunner.toMainMenu();
        // The hidden menu's refill entry gives the three weapons, so the pause menu lists Equipment.
        GameRunner.openHiddenMenu();
        // Four downs reach the refill entry, FIRE takes it, and the right soft key closes the
        // hidden menu.
        for (int i = 0; i < 4; i++) {
            GameRunner.press(DOWN);
        }
        GameRunner.press(FIRE);
        GameRunner.press(RIGHT_SOFT);
        GameRunner.waitFor(() -> GameRunner.atMenu(0), 5000);
        GameRunner.newGame();
        GameRunner.press(LEFT_SOFT);
        GameRunner.waitFor(() -> GameRunner.atMenu(1), 5000);
        GameRunner.press(DOWN);
        GameRunner.press(FIRE);
        GameRunner.waitFor(() -> GameRunner.atMenu(10), 5000);

        int before = money();
        GameRunner.press(FIRE);
        // The sleep gives the game loop time to act on the press before money is read again.
        Thread.sleep(300);
        int paid = before - money();
        assertTrue(paid > 0);
        assertEquals(paid, progress());

        GameRunner.press(FIRE);
        Thread.sleep(300);
        assertEquals(0, money());
        assertEquals(paid, progress());
        assertFalse((Boolean) GameRunner.get("GameCanvas", "upgradeAvailable"));
    }
}
