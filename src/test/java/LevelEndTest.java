/*
 * Plays the first level's ending and then the second's, checking that the saved profile holds the
 * best percentage and that the results layout stays the same.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class LevelEndTest {
    private static final int FIRE = 53;

    /** The level's end action, as the level's trigger starts it, then the results screen. */
    private static void toResults() throws Exception {
        // startAction(0) runs the end action directly, with no walk to the trigger; state 16 comes
        // first, and a FIRE press leads on to the results, state 15.
        GameRunner.call("startAction", new Class<?>[] {int.class}, 0);
        GameRunner.waitFor(() -> GameRunner.state() == 16, 5000);
        GameRunner.press(FIRE);
        GameRunner.waitFor(() -> GameRunner.state() == 15, 5000);
    }

    /**
     * getElementY(15, element) gives the y of a layout element on screen 15, the results screen.
     */
    private static int resultsElementY(int element) throws Exception {
        return (Integer) GameRunner.call("getElementY", new Class<?>[] {int.class, int.class}, 15, element);
    }

    @Test
    public void theEndShowsTheResultsSavesTheBestPercentageAndGoesOnToTheNextLevel() throws Exception {
        GameRunner.toMainMenu();
        GameRunner.newGame();
        // The player takes the level's one pick-up.
        Object player = GameRunner.get("GameCanvas", "player");
        Field sprite = player.getClass().getDeclaredField("sprite");
        sprite.setAccessible(true);
        Method place = sprite.getType().getDeclaredMethod("setPosition", int.class, int.class);
        place.setAccessible(true);
        // Placing the player at (160, 240) puts it on the pick-up, and the half-second sleep lets
        // the running game collect it.
        place.invoke(sprite.get(player), 160, 240);
        Thread.sleep(500);

        toResults();
        // Record 1 is the profile; its byte 6 must be 100 once the one pick-up has been taken.
        byte[] profile = (byte[]) GameRunner.call("readRecord", new Class<?>[] {int.class}, 1);
        assertEquals(100, profile[6]);
        int blinkY = resultsElementY(33);

        // FIRE on the results loads the next level, so currentLevel becomes 1 and its load prompt
        // shows.
        GameRunner.press(FIRE);
        GameRunner.waitFor(() -> GameRunner.state() == 2 && (Boolean) GameRunner.get("GameCanvas", "loadPromptShown"), 10000);
        assertEquals(1, GameRunner.getInt("GameCanvas", "currentLevel"));
        // The next level's results keep the layout where the first had it.
        GameRunner.press(FIRE);
        GameRunner.waitFor(() -> GameRunner.state() == 7, 5000);
        toResults();
        assertEquals(blinkY, resultsElementY(33));
    }
}
