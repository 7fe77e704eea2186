/*
 * Drives the game through key codes and reflection to check saved progress. A new game is walked
 * right and saved through saveProgress, then left through the pause menu. The main menu must then
 * show Continue, with slot 4 of its first row going from -2 to 9, and Continue must resume at the
 * saved x. After resetProgress and a new entry to screen 0, the slot reads -2 again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
    private static final int FIRE = 53;
    private static final int UP = 50;
    private static final int DOWN = 56;
    private static final int RIGHT = 54;
    private static final int LEFT_SOFT = -6;

    private static int[] mainMenu() throws Exception {
        return ((int[][]) GameRunner.get("GameCanvas", "menuItems"))[0];
    }

    @Test
    public void aSavedLevelIsContinuedWhereItWasSavedAndResetRemovesIt() throws Exception {
        GameRunner.toMainMenu();
        assertEquals(-2, mainMenu()[4]);
        GameRunner.newGame();
        GameRunner.hold(RIGHT, 500);
        int savedX = GameRunner.playerX();
        // Moving past x 40 lets a resumed position be told apart from the level's start.
        assertTrue(savedX > 40);
        // What a finished level action does once the level marks it as a save point.
        GameRunner.call("saveProgress", new Class<?>[] {boolean.class, boolean.class}, false, false);

        GameRunner.press(LEFT_SOFT);
        GameRunner.waitFor(() -> GameRunner.atMenu(1), 5000);
        // Four downs reach the entry that opens menu 4; UP then FIRE there ends at the main menu,
        // as the wait checks.
        for (int i = 0; i < 4; i++) {
            GameRunner.press(DOWN);
        }
        GameRunner.press(FIRE);
        GameRunner.waitFor(() -> GameRunner.atMenu(4), 5000);
        GameRunner.press(UP);
        GameRunner.press(FIRE);
        GameRunner.waitFor(() -> GameRunner.atMenu(0), 10000);
        // Continue is listed and preselected.
        assertEquals(9, mainMenu()[4]);
        assertEquals(4, GameRunner.getInt("GameCanvas", "selectedColumn"));
        GameRunner.newGame();
        assertEquals(savedX, GameRunner.playerX());

        GameRunner.call("resetProgress", new Class<?>[0]);
        GameRunner.call("enterScreen", new Class<?>[] {int.class, boolean.class, int.class}, 0, true, -1);
        assertEquals(-2, mainMenu()[4]);
    }
}
