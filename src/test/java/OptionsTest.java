/*
 * Turns vibration off in the options menu and checks that the saved profile record restores that
 * setting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OptionsTest {
    private static final int FIRE = 53;
    private static final int DOWN = 56;

    @Test
    public void vibrationSwitchedOffInTheOptionsIsReadBackOffFromTheSavedProfile() throws Exception {
        GameRunner.toMainMenu();
        GameRunner.press(DOWN);
        GameRunner.press(DOWN);
        // Two DOWN presses and FIRE on the main menu open menu screen 7.
        GameRunner.press(FIRE);
        GameRunner.waitFor(() -> GameRunner.atMenu(7), 5000);
        GameRunner.press(DOWN);
        GameRunner.press(DOWN);
        // Two more DOWN presses reach row 5, whose FIRE clears vibrationOn and changes item [7][5]
        // to 19.
        GameRunner.waitFor(() -> GameRunner.getInt("GameCanvas", "selectedColumn") == 5, 5000);
        GameRunner.press(FIRE);
        GameRunner.waitFor(() -> !(Boolean) GameRunner.get("GameCanvas", "vibrationOn"), 5000);
        assertEquals(19, ((int[][]) GameRunner.get("GameCanvas", "menuItems"))[7][5]);
        // As at the next start: the profile record is read back into the switches.
        GameRunner.set("vibrationOn", true);
        GameRunner.call("loadRecords", new Class<?>[0]);
        assertFalse((Boolean) GameRunner.get("GameCanvas", "vibrationOn"));
    }
}
