/*
 * One DOWN and FIRE from the main menu open state 19; one more FIRE returns to main menu screen 0.
 */
import org.junit.Test;

public class MoreGamesTest {
    private static final int FIRE = 53;
    private static final int DOWN = 56;

    @Test
    public void theMoreGamesEntryShowsTheStandInAndAKeyComesBack() throws Exception {
        GameRunner.toMainMenu();
        GameRunner.press(DOWN);
        GameRunner.press(FIRE);
        GameRunner.waitFor(() -> GameRunner.getInt("GameCanvas", "gameState") == 19, 5000);
        GameRunner.press(FIRE);
        GameRunner.waitFor(() -> GameRunner.atMenu(0), 5000);
    }
}
