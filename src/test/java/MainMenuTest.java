/*
 * Walks through the boot screens by hand and checks that the main menu moves its selection on a
 * DOWN press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class MainMenuTest {
    private static final int FIRE = 53;
    private static final int DOWN = 56;

    @Test
    public void bootScreensSoundPromptTitleThenMainMenuAnswersKeys() throws Exception {
        // start() is called directly instead of toMainMenu() so that each boot step can be
        // checked.
        GameRunner.start();
        GameRunner.waitFor(() -> GameRunner.atMenu(5), 20000);
        GameRunner.press(FIRE);
        // FIRE on screen 5 leads to state 3 with subMode 1.
        GameRunner.waitFor(() -> GameRunner.getInt("GameCanvas", "gameState") == 3
                && GameRunner.getInt("GameCanvas", "subMode") == 1, 5000);
        GameRunner.press(FIRE);
        GameRunner.waitFor(() -> GameRunner.atMenu(0), 5000);
        // The DOWN press must change selectedColumn while gameState stays 4, the menu state.
        int first = GameRunner.getInt("GameCanvas", "selectedColumn");
        GameRunner.press(DOWN);
        GameRunner.waitFor(() -> GameRunner.getInt("GameCanvas", "selectedColumn") != first, 5000);
        assertNotEquals(first, GameRunner.getInt("GameCanvas", "selectedColumn"));
        assertEquals(4, GameRunner.getInt("GameCanvas", "gameState"));
    }
}
