/*
 * Checks that a main menu item changes after the switch in the hidden options menu is turned on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HiddenMenuTest {
    private static final int FIRE = 53;
    private static final int DOWN = 56;
    private static final int RIGHT_SOFT = -7;

    @Test
    public void theKeySequenceOpensTheHiddenMenuWhoseSwitchListsLevelSelect() throws Exception {
        GameRunner.toMainMenu();
        // Before the hidden menu is used, item 6 of menu 0 is -2.
        assertEquals(-2, ((int[][]) GameRunner.get("GameCanvas", "menuItems"))[0][6]);
        GameRunner.openHiddenMenu();
        // Five DOWN presses reach the switch; FIRE sets optionFlags[0] to 2.
        for (int i = 0; i < 5; i++) {
            GameRunner.press(DOWN);
        }
        GameRunner.press(FIRE);
        GameRunner.waitFor(() -> ((byte[]) GameRunner.get("GameCanvas", "optionFlags"))[0] == 2, 5000);
        GameRunner.press(RIGHT_SOFT);
        GameRunner.waitFor(() -> GameRunner.atMenu(0), 5000);
        // Back on the main menu, the same item now reads 28.
        assertEquals(28, ((int[][]) GameRunner.get("GameCanvas", "menuItems"))[0][6]);
    }
}
